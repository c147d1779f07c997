/*
 * Owns the pipeline controller and the integer and floating register banks, and drives cycles for
 * the command layer. It can run one cycle, n cycles, run to the end, or run to the next fetched
 * breakpoint. Banks and trace writers are static: MemoireDonnees and Controleur read the writers
 * on each access or fetch. A resized bank is handed to Instruction, which reads registers through
 * its own reference.
 */
package processeur;

import filederegistres.FileDeRegistres;
import filederegistres.Registre;

import instruction.Instruction;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class Processeur {

	public static FileDeRegistres RegistresEntiers;

	public static FileDeRegistres RegistresFlottants;

	// Traces ouvertes, ou null
	public static PrintWriter traceData, traceInstructions;

	public Controleur controleur = new Controleur();

	public Processeur(Systeme systeme) {
		RegistresEntiers = new FileDeRegistres(Systeme.TAILLE_FILES_REGISTRES, "R");
		RegistresFlottants = new FileDeRegistres(Systeme.TAILLE_FILES_REGISTRES, "F");
	}

	public void initDebutProgramme(int adresse) {
		controleur.pc = adresse;
	}

	public int getCycle() {
		return controleur.nbCycles;
	}

	public void lanceUNCycleProcesseur() {
		controleur.cycle();
	}

	public void lanceNCyclesProcesseur(int nb) {
		for (int i = 0; i < nb; i++)
			controleur.cycle();
	}

	public void run() {
		// Stops once an end instruction reaches WB, so instructions ahead of it finish first.
		while (!controleur.exitDansDernierEtage())
			controleur.cycle();
		Systeme.println("End of program : " + controleur.nbCycles + " cycles, "
				+ controleur.nbInstructions + " instructions, "
				+ Instruction.nbCyclesPerdus + " lost cycles");
	}

	public void ContinueToNextBreakPoint() {
		// At least one cycle always runs, so continuing from a breakpoint moves past it. The loop
		// stops when the instruction fetched in the last cycle carries a breakpoint.
		do
			controleur.cycle();
		while (!controleur.exitDansDernierEtage()
				&& (controleur.lue == null || !controleur.lue.breakPoint));
	}

	public void ShowRegister(String nom) {
		Registre registre = Instruction.registre(nom.toUpperCase());
		Systeme.println(registre == null ? "Error : unknown register <" + nom + ">"
				: registre.toString());
	}

	public void ShowPipeline() {
		for (int i = 0; i < controleur.etages.length; i++)
			Systeme.println(controleur.etages[i].toString());
	}

	public void resetAll() {
		// Rebuilds the stages with the same EX count: the length minus IF, ID, MEM and WB.
		// Registers, memory and pc are untouched here.
		controleur.ConstructionPipeline(controleur.etages.length - 4);
		controleur.nbCycles = 0;
		controleur.nbInstructions = 0;
		Instruction.setNbCyclesPerdus(0);
	}

	public void setTailleIntegerRegister(int n) {
		RegistresEntiers = new FileDeRegistres(n, "R");
		Instruction.setFileDeRegistresEntiers(RegistresEntiers);
	}

	public void setTailleFloatRegister(int n) {
		RegistresFlottants = new FileDeRegistres(n, "F");
		Instruction.setFileDeRegistresFlottants(RegistresFlottants);
	}

	public Registre getRegistreEntier(int n) {
		return RegistresEntiers.registres[n];
	}

	public Registre getRegistreFlottant(int n) {
		return RegistresFlottants.registres[n];
	}

	// ***** Traces : NomFichier.data.trace et NomFichier.inst.trace ***********
	// *************************************************************************

	public static void setTraceData(boolean b, String NomFichier) {
		traceData = trace(traceData, b, NomFichier + ".data.trace");
	}

	public static void setTraceInstructions(boolean b, String NomFichier) {
		traceInstructions = trace(traceInstructions, b, NomFichier + ".inst.trace");
	}

	/**
	 * The earlier writer is closed first, so switching a trace off or reopening it releases the
	 * old file. Auto-flush writes each line as it comes. On failure the message is printed and the
	 * trace stays off.
	 */
	private static PrintWriter trace(PrintWriter fichier, boolean b, String nom) {
		if (fichier != null)
			fichier.close();
		if (!b)
			return null;
		try {
			return new PrintWriter(new FileOutputStream(nom), true);
		} catch (FileNotFoundException e) {
			Systeme.println("Error : Problem during file write <" + nom + ">");
			return null;
		}
	}
}
