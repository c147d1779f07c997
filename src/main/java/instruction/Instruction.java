/*
 * Parses one assembly instruction, turns each operand into a register name plus a constant, runs
 * it against the shared register banks and data memory, and predicts its branch at fetch. The
 * static setters must install both memories and both register banks first.
 * MemoireProgramme.setLabels must resolve operands after the whole file is read and before any
 * execute. The controller calls execute when the instruction leaves ID and follows suivante. At
 * fetch it uses predit and cible. dependDe feeds its hazard check. The mode, prediction flags and
 * lost-cycle count are static and shared by every instruction.
 */
package instruction;

import filederegistres.FileDeRegistres;
import filederegistres.Registre;

import java.util.Arrays;
import java.util.NoSuchElementException;

import memoire.MemoireDonnees;
import memoire.MemoireProgramme;

import nombre.Nombre;

import processeur.Controleur;

public class Instruction {

	// Le type d'une instruction est son rang dans cette table ; 32 est la fin écrite par .END
	public static final String MNEMONIQUES[] = { "ADD", "SUB", "MUL", "DIV", "LD",
			"ST", "BEQZ", "BNEZ", "J", "CALL", "RET", "NOP", "EXIT" };

	/**
	 * Aligned index by index with MNEMONIQUES; the constructor rejects any other operand count, so
	 * ADD with two operands fails.
	 */
	public static final int NB_OPERANDES[] = { 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 0, 0, 0 };

	/**
	 * These values must match positions in MNEMONIQUES: execute treats every type below LD (0 to
	 * 3) as arithmetic, and estControle takes the range BEQZ to RET.
	 */
	public static final int LD = 4, ST = 5, BEQZ = 6, BNEZ = 7, J = 8, CALL = 9,
			RET = 10, EXIT = 12;

	// Contrôle : sans prédiction, branchement retardé, prédiction statique, dynamique
	public static final int NP = 0, DB = 1, SP = 2, DP = 3;

	public static int mode = NP;

	// Prédiction statique selon le sens du saut
	public static boolean prisPlus = false, prisMoins = true;

	/**
	 * Width of the saturating counter for dynamic prediction: with 2 bits it runs from 0 to 3 and
	 * predicts taken from 2.
	 */
	public static int nbBits = 2;

	public static int nbCyclesPerdus = 0;

	private static MemoireDonnees memoireDonnees;

	private static MemoireProgramme memoireProgramme;

	private static FileDeRegistres registresEntiers, registresFlottants;

	public int type;

	public int adresse;

	// Adresse réelle de l'instruction suivante, connue à l'exécution
	public int suivante;

	/**
	 * Counted by the controller at each fetch, including fetches later flushed, so it can exceed
	 * the number of executions.
	 */
	public int nbLectures = 0;

	private int nbExecutions = 0;

	// Compteur de la prédiction dynamique
	private int compteur = 0;

	public boolean breakPoint = false;

	public String label = "";

	private String texte;

	// Un opérande vaut la valeur de son registre (ou 0) plus sa constante
	private String operandes[], registres[];

	private double constantes[];

	/**
	 * An unknown mnemonic gives type -1 and a wrong operand count also throws
	 * NoSuchElementException; texte keeps the source form for display.
	 */
	public Instruction(int adresse, String mnemonique, String... operandes) {
		this.adresse = adresse;
		this.operandes = operandes;
		registres = new String[operandes.length];
		constantes = new double[operandes.length];
		texte = (mnemonique + " " + String.join(", ", operandes)).trim();
		type = Arrays.asList(MNEMONIQUES).indexOf(mnemonique);
		if (type < 0 || NB_OPERANDES[type] != operandes.length)
			throw new NoSuchElementException();
	}

	/**
	 * Starts as a zero-operand EXIT and then overrides the type, which is how the end marker 32 is
	 * built with no operands.
	 */
	public Instruction(int adresse, int type) {
		this(adresse, "EXIT");
		this.type = type;
	}

	// Opérandes : Rn ou Fn, nombre, label ou alias, adresse X(Rn)
	public void setLabels() {
		// A parenthesised register is taken out first, so "4(R2)" gives register R2 and leaves "4"
		// as the constant. The rest is tried as a register, then a program label, then a data
		// label or alias, then a number. Empty text, as in "(R2)", leaves the constant at 0. A
		// program label wins over a data label with the same name.
		for (int i = 0; i < operandes.length; i++) {
			String op = operandes[i];
			int p = op.indexOf('(');
			if (p >= 0) {
				registres[i] = op.substring(p + 1, op.indexOf(')')).trim();
				op = op.substring(0, p).trim();
			}
			if (op.matches("[RF]\\d+"))
				registres[i] = op;
			else if (memoireProgramme.labels.containsKey(op))
				constantes[i] = memoireProgramme.labels.get(op);
			else if (memoireDonnees.isLabel(op))
				constantes[i] = memoireDonnees.getAdresseLabel(op);
			else if (op.matches("-?[\\d.]+"))
				constantes[i] = Double.parseDouble(op);
			else if (!op.isEmpty())
				throw new NoSuchElementException("Unknown label <" + op + ">");
		}
	}

	/**
	 * Names not of the form R or F followed by digits give null; an index past the bank size
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static Registre registre(String nom) {
		if (nom == null || !nom.matches("[RF]\\d+"))
			return null;
		return (nom.charAt(0) == 'R' ? registresEntiers : registresFlottants).registres[Integer
				.parseInt(nom.substring(1))];
	}

	/**
	 * With R2 = 100, the operand "4(R2)" gives 104; a bare data label TABLE at 100 gives 100.
	 */
	private double valeur(int i) {
		Registre r = registre(registres[i]);
		return (r == null ? 0 : r.valeur) + constantes[i];
	}

	// *****************************************************************************
	// Exécution, quand l'instruction quitte ID
	// *****************************************************************************

	public void execute() {
		nbExecutions++;
		// The next address is the default; only branches, J, CALL and RET replace it below.
		suivante = adresse + 1;
		if (type < LD) {
			// Operands 1 and 2 are read and the result goes to the register of operand 0.
			// Nombre.set truncates for an integer destination, so DIV R3, R0, 7 stores 0, while an
			// F register keeps 3.5.
			double a = valeur(1), b = valeur(2);
			registre(registres[0]).set(type == 0 ? a + b : type == 1 ? a - b
					: type == 2 ? a * b : a / b);
		} else if (type == LD)
			registre(registres[0]).set(memoireDonnees.lire((int) valeur(1)).valeur);
		else if (type == ST)
			memoireDonnees.ecrire((int) valeur(1), registre(registres[0]));
		else if (type == BEQZ || type == BNEZ) {
			// The branch is taken when the zero test agrees with the opcode: BEQZ jumps on zero,
			// BNEZ on any other value.
			if ((valeur(0) == 0) == (type == BEQZ))
				suivante = (int) valeur(1);
		} else if (type == J)
			suivante = (int) valeur(0);
		else if (type == CALL) {
			// Avec branchement retardé, le retour se fait après l'instruction retardée
			memoireDonnees.ecrire(Controleur.pile++, new Nombre(adresse
					+ (mode == DB ? 2 : 1), false));
			suivante = (int) valeur(0);
		} else if (type == RET)
			suivante = (int) memoireDonnees.lire(--Controleur.pile).valeur;
		// Updated in every mode: a move away from adresse + 1 counts as taken and adds 1,
		// otherwise 1 is taken off. The result is clamped to 0..2^nbBits-1, so with 2 bits a
		// counter at 3 stays at 3 on another taken branch.
		if (estControle())
			compteur = Math.max(0, Math.min((1 << nbBits) - 1, compteur
					+ (suivante != adresse + 1 ? 1 : -1)));
	}

	public boolean estControle() {
		// Types 6 to 10 (BEQZ, BNEZ, J, CALL, RET); NOP and EXIT are not control instructions.
		return type >= BEQZ && type <= RET;
	}

	public boolean fin() {
		return type == 32 || type == EXIT;
	}

	public int cible() {
		// The target is the last operand: the label of BEQZ or BNEZ, or the only operand of J and
		// CALL.
		return (int) valeur(operandes.length - 1);
	}

	// Prédiction à la lecture ; RET, sans cible connue, est prédit non pris
	public boolean predit() {
		// The NP and DB modes never predict, since their values are below SP.
		if (mode < SP || !estControle() || type == RET)
			return false;
		// A forward target uses prisPlus; a backward or equal target uses prisMoins, so by default
		// backward loops are predicted taken.
		if (mode == SP)
			return cible() > adresse ? prisPlus : prisMoins;
		// Predicts taken in the upper half of the counter range: from 2 with 2 bits, from 1 with 1
		// bit.
		return compteur >= 1 << (nbBits - 1);
	}

	// Vrai si cette instruction lit le registre qu'écrit p (ADD..DIV et LD écrivent)
	public boolean dependDe(Instruction p) {
		// ADD..DIV and LD write operand 0, so their scan starts at operand 1. For ST, branches, J
		// and CALL, every operand is read, including operand 0. A constant-only operand has a null
		// register and never matches.
		for (int i = type <= LD ? 1 : 0; i < registres.length; i++)
			if (p.type <= LD && registres[i] != null && registres[i].equals(p.registres[0]))
				return true;
		return false;
	}

	public void reinitialise() {
		// Clears the statistics and the prediction counter; breakpoint and label are kept.
		nbLectures = nbExecutions = compteur = 0;
	}

	public void setBreakPoint() {
		breakPoint = true;
	}

	public void deleteBreakPoint() {
		breakPoint = false;
	}

	public String getAdresseHexa() {
		// Four uppercase hex digits, so address 10 gives 000A.
		return String.format("%04X", adresse);
	}

	public String getLabel() {
		return label;
	}

	public String getMnemonique() {
		return texte;
	}

	public int getnbLectures() {
		return nbLectures;
	}

	public int getnbExecutions() {
		return nbExecutions;
	}

	// ***** Mémoires, registres et modes de contrôle ***************************
	// *************************************************************************

	public static void setDataMemoire(MemoireDonnees m) {
		memoireDonnees = m;
	}

	public static void setProgrammeMemoire(MemoireProgramme m) {
		memoireProgramme = m;
	}

	public static void setFileDeRegistresEntiers(FileDeRegistres f) {
		registresEntiers = f;
	}

	public static void setFileDeRegistresFlottants(FileDeRegistres f) {
		registresFlottants = f;
	}

	public static void setNoPrediction() {
		mode = NP;
	}

	public static void setDelayedBranch() {
		mode = DB;
	}

	public static void setStaticPrediction() {
		mode = SP;
	}

	public static void setDynamicPrediction() {
		mode = DP;
	}

	// "taken" : pris, tout autre mot : non pris
	public static void setSensStatiquePrediction(String direction, String prisPasPris) {
		// Any word other than "taken", in any case, means not taken; a direction other than + or -
		// changes nothing.
		boolean pris = prisPasPris.equalsIgnoreCase("taken");
		if (direction.equals("+"))
			prisPlus = pris;
		else if (direction.equals("-"))
			prisMoins = pris;
	}

	public static void setNumberOfBitForDynamicPrediction(String n) {
		// Non-numeric text throws NumberFormatException.
		nbBits = Integer.parseInt(n);
	}

	public static void setNbCyclesPerdus(int n) {
		nbCyclesPerdus = n;
	}
}
