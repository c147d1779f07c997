/*
 * Builds the simulator's shared state and its command layer. The constructor creates one
 * Processeur, a data memory and a program memory, gives the memories and register files to
 * Instruction through static setters, and registers every entry of listecommandes with a Terminal.
 * Each command method gets its arguments as strings, parses them and passes them on to the
 * processor, the memories or the Instruction settings. LectureFichier assembles a source file with
 * one address counter that fills either data or program memory, depending on the last directive,
 * and resolves program labels at the end. Most fields are static, so building a second Systeme
 * replaces the processor, memories and terminal that every static helper uses.
 */
package processeur;

import filederegistres.Registre;

import instruction.Instruction;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import memoire.MemoireDonnees;
import memoire.MemoireProgramme;

import nombre.Nombre;

import pipeline.Stage;

import terminal.Commande;
import terminal.Terminable;
import terminal.Terminal;

public class Systeme implements Terminable {

	public String ApplicationName = "Processeur";

	public static int TAILLE_FILES_REGISTRES = 32;

	/**
	 * 16 * 1024 = 16384 cells, passed to the data memory constructor. The field is static and not
	 * final, so a new value only affects a Systeme built afterwards.
	 */
	public static int TAILLE_MEMOIRE_DONNEES = 16 * 1024;

	/**
	 * Size given to the program memory. The .END handler fills with type-32 instructions from the
	 * next address up to memoireProgramme.size().
	 */
	public static int TAILLE_MEMOIRE_PROGRAMME = 1024;

	public static int PC_PAR_DEFAUT = 0;

	/**
	 * Assigned in the constructor. The static print helpers and main use it, so a Systeme must be
	 * constructed before any of them is called.
	 */
	public static Terminal terminal;

	/**
	 * Each entry names a command word, its help text, and the method of this class that carries it
	 * out. The last value is 2 only where the method takes two strings. Entries listed with 0
	 * still go to methods that take one unused string.
	 */
	public static final Commande listecommandes[] = {
			new Commande("lf", "load file < file>", 1, "LectureFichier", 1),
			new Commande("ne", "number of execution stages <n>", 1,
					"ConfigurationPipeline", 1),
			new Commande("nir", "number of integer registers <n>", 1,
					"ConfigurationIntegerRegister", 1),
			new Commande("nfr", "number of float registers <n>", 1,
					"ConfigurationFloatRegister", 1),
			new Commande("sa", "start at <address>", 1, "initStart", 1),
			new Commande("nc", "next cycle", 1, "lanceUNCycleProcesseur", 0),
			new Commande("lc", "launch cycles <nbcycles>", 1,
					"lanceNCyclesProcesseur", 1),
			new Commande("run", "run <address>", 1, "run", 1),
			new Commande("go", "go to the end", 1, "go", 0),
			new Commande("cont", "continue to next break point", 1,
					"ContinueToNextBreakPoint", 0),
			new Commande("spi", "show pipeline", 1, "ShowPipeline", 0),
			new Commande("sr", "show register <register name>", 1,
					"ShowRegister", 1),
			new Commande("sir", "show integer registers", 1,
					"ShowIntegerRegister", 0),
			new Commande("sfr", "show floating registers", 1,
					"ShowFloatingRegister", 0),
			new Commande("sm", "show memory <address> <size>", 1,
					"ShowMemory", 2),
			new Commande("np", "no prediction", 1, "setNoPrediction", 0),
			new Commande("db", "delay branch", 1, "setDelayedBranch", 0),
			new Commande("sp", "static prediction", 1, "setStaticPrediction", 0),
			new Commande("dp", "dynamic prediction", 1, "setDynamicPrediction",
					0),
			new Commande("dyn", "dynamic <n>", 1,
					"setNumberOfBitForDynamicPrediction", 1),
			new Commande("sta", "static <direction + -, taken or not taken> ",
					1, "setSensStatiquePrediction", 2),
			new Commande("lcf", "load configuration file < file>", 1,
					"LectureConfiguration", 1),
			new Commande("setb", "set break point <address>", 1,
					"SetBreakPoint", 1),
			new Commande("delb", "delete break point <address>", 1,
					"DeleteBreakPoint", 1),
			new Commande("echo", "echo text_with_underscore", 1, "echo", 1),
			new Commande("echooff", "no echo messages", 1, "echooff", 0),
			new Commande("echoon", "echo messages", 1, "echoon", 0),
			new Commande("nl", "new lines <n>", 1, "SautLigne", 1),
			new Commande("debug", "debug", 1, "changeDebug", 0),
			new Commande("reset", "reset", 1, "resetAll", 0),
			new Commande("about", "about", 1, "AProposDe", 0),
			new Commande("exit", "exit", 1, "exit", 0) };

	public static final String MessageWelcome[] = {
			"\n--------------------------------------------",
			"Welcome in this processor simulation tool.\n",
			"This tool has been developped by Sample team.",
			"Copyright (c) Sample Team ",
			"Example Institute - Example University - FRANCE", "January 2003",
			"--------------------------------------------" };

	public static final String MessageBy[] = { "\n\nBy ...",
			"--------------------------------------------" };

	public static final String MessageAProposDe[] = {
			"This tool is a processor simulation tool",
			"which allow student to understand the ",
			"behavioral of the pipeline controller ",
			"of recent processors.", "--------------------------------------------" };

	/**
	 * Static switch read by printlndebug and printdebug. The "debug" command inverts it and
	 * setDebug sets it directly.
	 */
	public static boolean DEBUG = false;

	/**
	 * Both file fields get the full path in LectureFichier. NomFichier is the name passed to the
	 * trace setters.
	 */
	public static String NomFichier = "";

	public static String cheminFichier = "";

	public static Processeur processeur;

	public static MemoireDonnees memoireDonnees;

	public static MemoireProgramme memoireProgramme;

	/**
	 * Only the "echo" command reads this flag. Other terminal output is printed whatever its
	 * value.
	 */
	public boolean echoOn = true;

	/**
	 * Start address that reset returns to. It is updated by "sa" and by a .PROGRAM directive, but
	 * not by "run <address>".
	 */
	public int DefaultPC = PC_PAR_DEFAUT;

	// ***** Constructeur de la classe Système sans interface graphique ************
	// *****************************************************************************

	public Systeme() {
		// The processor is created before the memories and before the Instruction setters that
		// read its static register files.
		processeur = new Processeur(this);
		memoireDonnees = new MemoireDonnees(TAILLE_MEMOIRE_DONNEES);
		memoireProgramme = new MemoireProgramme(TAILLE_MEMOIRE_PROGRAMME);
		// Instruction keeps these as static references, so every instruction built later shares
		// these two memories and both register files.
		Instruction.setDataMemoire(memoireDonnees);
		Instruction.setProgrammeMemoire(memoireProgramme);
		Instruction.setFileDeRegistresEntiers(Processeur.RegistresEntiers);
		Instruction.setFileDeRegistresFlottants(Processeur.RegistresFlottants);

		// The terminal is built last, then gets every command in table order.
		terminal = new Terminal(this);
		for (int i = 0; i < listecommandes.length; i++)
			terminal.addCommande(listecommandes[i]);
	}

	// Commande "sa".
	// Adresse de démarrage du programme pour le PC
	// *****************************************************************************
	public void initStart(String ChaineAdresse) {

		// A non-numeric argument makes parseInt throw NumberFormatException, which is not caught
		// here. Storing the value in DefaultPC lets "reset" restart from it.
		DefaultPC = Integer.parseInt(ChaineAdresse);
		processeur.initDebutProgramme(DefaultPC);
	}

	// *****************************************************************************
	// Commande "nc" lance un cycle processeur
	// *****************************************************************************

	public void lanceUNCycleProcesseur(String tmp) {
		processeur.lanceUNCycleProcesseur();
	}

	// *****************************************************************************
	// Commande "lc <nb cycles>" exécute <nb cycles>
	// *****************************************************************************

	public void lanceNCyclesProcesseur(String ChaineNb) {

		// The count is parsed in decimal and passed as it is. A non-numeric count throws before
		// any cycle runs.
		int nb = Integer.parseInt(ChaineNb);

		processeur.lanceNCyclesProcesseur(nb);
	}

	public boolean executionTerminee() {
		return (processeur.controleur.exitDansDernierEtage());
	}

	// *****************************************************************************
	// Commande "run adresse" exécute le programme à partir de l'adresse
	// <adresse>
	// *****************************************************************************

	public void run(String ChaineAdresse) {

		int adresse;

		// An empty argument keeps the current start address. For example, "run 40" sets the start
		// to 40 and then runs. DefaultPC is left unchanged, so a later reset returns to the older
		// address.
		if (!ChaineAdresse.equals("")) {
			adresse = Integer.parseInt(ChaineAdresse);
			processeur.initDebutProgramme(adresse);
		}

		processeur.run();
	}

	// *****************************************************************************
	// Commande "go" exécute le programme jusqu'à la fin
	// *****************************************************************************

	public void go(String tmp) {

		// Same as run with an empty address: execution goes on from the processor's current state.
		processeur.run();
	}

	// *****************************************************************************
	// Commande "cont" exécute la suite du programme jusqu'au prochain point
	// d'arrêt
	// *****************************************************************************

	public void ContinueToNextBreakPoint(String tmp) {
		processeur.ContinueToNextBreakPoint();
	}

	// *****************************************************************************
	// Affiche les registres entiers
	// *****************************************************************************

	public void ShowIntegerRegister(String tmp) {
		println(Processeur.RegistresEntiers.toString());
	}

	// *****************************************************************************
	// Commande "sfr" affiche les registres flottants
	// *****************************************************************************

	public void ShowFloatingRegister(String tmp) {
		println(Processeur.RegistresFlottants.toString());
	}

	// *****************************************************************************
	// Commande "sm" ...
	// *****************************************************************************

	public void ShowMemory(String ChaineAdresse, String ChaineNb) {

		int adresse;

		// Labels are stored in upper case because the assembler upper-cases every line, so the
		// argument is upper-cased before lookup. For example, "sm tab 4" finds TAB. Anything that
		// is not a label must be a decimal number.
		if (memoireDonnees.isLabel(ChaineAdresse.toUpperCase()))
			adresse = memoireDonnees.getAdresseLabel(ChaineAdresse
					.toUpperCase());
		else
			adresse = Integer.parseInt(ChaineAdresse);

		int nb = Integer.parseInt(ChaineNb);

		memoireDonnees.ShowContenu(adresse, nb);
	}

	// *****************************************************************************
	// Commande "sr" ...
	// *****************************************************************************

	public void ShowRegister(String ChaineRegistre) {
		processeur.ShowRegister(ChaineRegistre);
	}

	public void echo(String message) {
		// Prints only while echoOn is true, so a configuration file can turn its own messages off
		// with "echooff".
		if (echoOn)
			terminal.println(message);
	}

	public void echooff(String tmp) {
		echoOn = false;
	}

	public void echoon(String tmp) {
		echoOn = true;
	}

	// *****************************************************************************
	// Commande "nl" saut de lignes
	// *****************************************************************************

	public void SautLigne(String chaine) {

		int n = Integer.parseInt(chaine);
		// A count of zero or less prints nothing.
		for (int i = 0; i < n; i++)
			terminal.println("");
	}

	public void ShowPipeline(String tmp) {
		processeur.ShowPipeline();
	}

	// *****************************************************************************
	// Commande "about" affiche le message à propos de l'outil
	// *****************************************************************************

	public void AProposDe(String tmp) {
		// The "about" text is printed after the welcome banner.
		ShowMessageWelcome();
		for (int i = 0; i < MessageAProposDe.length; i++)
			terminal.println(MessageAProposDe[i]);
	}

	public String getApplicationName() {
		return ApplicationName;
	}

	public void ShowMessageWelcome() {
		for (int i = 0; i < MessageWelcome.length; i++)
			terminal.println(MessageWelcome[i]);
	}

	public void ShowMessageBye() {
		for (int i = 0; i < MessageBy.length; i++)
			terminal.println(MessageBy[i]);
	}

	public void exit(String tmp) {
		ShowMessageBye();
		// Ends the JVM with status 0 right after the goodbye lines, so nothing after this call
		// runs.
		System.exit(0);
	}

	public void setNoPrediction(String tmp) {
		Instruction.setNoPrediction();
	}

	public void setDelayedBranch(String tmp) {
		// setNoPrediction is called first, so delayed branching always goes with the no-prediction
		// setting rather than with whatever mode was active before.
		Instruction.setNoPrediction();
		Instruction.setDelayedBranch();
	}

	public void setStaticPrediction(String tmp) {
		Instruction.setStaticPrediction();
	}

	public void setDynamicPrediction(String tmp) {
		Instruction.setDynamicPrediction();
	}

	public void setSensStatiquePrediction(String direction, String prisPasPris) {
		Instruction.setSensStatiquePrediction(direction, prisPasPris);
	}

	public void setNumberOfBitForDynamicPrediction(String n) {
		// The raw string is passed on, and Instruction does any parsing.
		Instruction.setNumberOfBitForDynamicPrediction(n);
	}

	// *****************************************************************************
	// Commande "setb" ...
	// *****************************************************************************

	public void SetBreakPoint(String n) {
		int adresse = Integer.parseInt(n);
		// An address that holds no instruction returns null and is ignored without any message.
		Instruction instr = memoireProgramme.getInstruction(adresse);
		if (instr != null)
			instr.setBreakPoint();
	}

	// *****************************************************************************
	// Commande "delb" ...
	// *****************************************************************************

	public void DeleteBreakPoint(String n) {
		int adresse = Integer.parseInt(n);
		Instruction instr = memoireProgramme.getInstruction(adresse);
		if (instr != null)
			instr.deleteBreakPoint();
	}

	// *****************************************************************************
	// Commande "debug" ...
	// *****************************************************************************

	public void changeDebug(String tmp) {
		// Each call flips the mode, so two "debug" commands restore the previous state.
		DEBUG = !DEBUG;
		if (DEBUG)
			terminal.println("Debug mode : on");
		else
			terminal.println("Debug mode : off");
	}

	// *****************************************************************************
	// Commande "reset" ...
	// *****************************************************************************

	public void resetAll(String tmp) {

		// The processor is reset first, then the start address is restored from DefaultPC, then
		// the program instructions are reinitialised. Data memory is not reset by this method.
		processeur.resetAll();
		processeur.initDebutProgramme(DefaultPC);
		memoireProgramme.reinitialiseInstructions();
		terminal.println("Reset processor (empty pipeline) : OK");
	}

	public void setGraphiqueSimulation(boolean gr) {
		terminal.setModeGraphique(gr);
	}

	public void setSortieTexteGraphique(Terminable ptx) {
		terminal.setPanelTextArea(ptx);
	}

	// *****************************************************************************
	// Fonctions diverses
	// *****************************************************************************

	// Commande "ne" : nombre d'étages d'exécution du pipeline

	public static void ConfigurationPipeline(String tmp) {
		// This is static and uses the static processeur, so it needs a constructed Systeme.
		int n = Integer.parseInt(tmp);
		processeur.controleur.ConstructionPipeline(n);
		println("Configuration of pipeline : OK");
	}

	// Commande "nir" : nombre de registres entiers

	public static void ConfigurationIntegerRegister(String tmp) {
		int n = Integer.parseInt(tmp);
		processeur.setTailleIntegerRegister(n);
		println("Configuration of integer file registers : OK");
	}

	// Commande "nfr" : nombre de registres flottants

	public static void ConfigurationFloatRegister(String tmp) {
		int n = Integer.parseInt(tmp);
		processeur.setTailleFloatRegister(n);
		println("Configuration of float file registers : OK");
	}

	// ***** Instructions ***************************************************
	// *************************************************************************

	public static Instruction getInstructionPC(int pc) {
		return memoireProgramme.getInstructionPC(pc);
	}

	// ***** Messages de DEBUG **********************************************
	// *************************************************************************

	public static void printlndebug(String message) {
		// Output appears only in debug mode. The plain print helpers below always write to the
		// terminal.
		if (DEBUG)
			terminal.println(message);
	}

	public static void printdebug(String message) {
		if (DEBUG)
			terminal.print(message);
	}

	public static void print(String message) {
		terminal.print(message);
	}

	public static void println(String message) {
		terminal.println(message);
	}

	// ***** LectureConfiguration *******************************************
	// *************************************************************************
	// Chaque ligne du fichier est exécutée comme une commande du terminal.

	public void LectureConfiguration(String Fichier) {

		// Each line of the file runs as a typed terminal command, so a configuration file can load
		// programs, set options or load another configuration file. RandomAccessFile.readLine
		// turns each byte into one char, so non-ASCII text is not decoded as UTF-8.
		String Ligne = new String();
		RandomAccessFile contenu_fichier = null;
		int i = 0;
		try {
			contenu_fichier = new RandomAccessFile(Fichier, "r");
			Ligne = contenu_fichier.readLine();
			while (Ligne != null) {
				// The counter is incremented before the line runs, so the error message below
				// gives the failing line numbered from 1.
				i++;

				// EXECUTION DE LA LIGNE DE COMMANDE
				terminal.execute(Ligne);

				Ligne = contenu_fichier.readLine();
			} // while (lecture)
		} catch (IOException e) {
			terminal.println("Error : Problem during file read <" + Fichier
					+ ">");
		} catch (NoSuchElementException e) {
			terminal.println("Error : Format problem during file read <"
					+ Fichier + ">");
			terminal.println("Line : " + i + " : " + Ligne);
		} finally {
			try {
				// The file is closed on every path, and a failure while closing is ignored.
				if (contenu_fichier != null)
					contenu_fichier.close();
			} catch (IOException e) {
			}
		}
	}

	// Lecture d'un programme
	// ********************************************************************

	public void LectureFichier(String NomFichierComplet) {

		NomFichier = NomFichierComplet;
		// Both fields get the full path given by the user.
		cheminFichier = NomFichierComplet;

		// A new Definitions object for each load, so .DEF substitutions never carry over from one
		// file to the next.
		Definitions definitions = new Definitions();

		int i = 0;
		int nblignes = 0;
		// One counter addresses both data memory and program memory. It starts at 0, and because
		// memdonneesactif starts true, labels before any directive go to data memory.
		int pc = 0;
		int sp = 0;
		int nboperandes = 0;
		// The static cycle counter on Instruction is set back to 0 at each load.
		Instruction.setNbCyclesPerdus(0);
		boolean memdonneesactif = true;

		String Ligne = new String();
		String instruction1 = null;
		String operande1 = "";
		String operande2 = "";
		String operande3 = "";

		RandomAccessFile contenu_fichier = null;
		try {
			// OUVERTURE DU FICHIER
			contenu_fichier = new RandomAccessFile(NomFichierComplet, "r");
			Ligne = contenu_fichier.readLine();
			while (Ligne != null) {

				// LIGNE DE COMMENTAIRE
				if (Ligne.indexOf("--") != -1) {
					Ligne = Ligne.substring(0, Ligne.indexOf("--"));
				}

				// Upper-casing makes directives, mnemonics and labels case-insensitive. Trimming
				// lets indented lines match the startsWith tests below.
				if (!Ligne.equals(""))
					Ligne = Ligne.toUpperCase().trim();

				// Substitution des définitions
				Ligne = definitions.substr(Ligne);

				// LIGNE DÉBUTANT PAR .DATA
				if (Ligne.startsWith(".DATA")) {
					memdonneesactif = true;
					if (!Ligne.endsWith(".DATA"))
						pc = Integer.parseInt("0"
								+ Ligne.substring(".DATA".length()).trim());
					memoireDonnees.setZoneDonnees(pc);
				}
				// LIGNE DÉBUTANT PAR .ALIAS (label de données à une valeur donnée)
				else if (Ligne.startsWith(".ALIAS")) {

					// Format is ".ALIAS NAME VALUE". For example, ".ALIAS SIZE 8" binds SIZE to 8
					// rather than to pc. With no space after the name, substring(0, -1) throws
					// StringIndexOutOfBoundsException, which neither catch block handles.
					String ligneAlias = (Ligne.substring(".ALIAS".length()))
							.trim();
					String alias = (ligneAlias.substring(0,
							ligneAlias.indexOf(" "))).trim();
					int valeur = Integer.parseInt("0"
							+ ligneAlias.substring(alias.length()).trim());
					memoireDonnees.setLabel(alias, valeur);
				}
				// LIGNE DÉBUTANT PAR .DEF (redefinition de constantes)
				else if (Ligne.startsWith(".DEF")) {

					// The value is the rest of the line after the name, so it may contain spaces.
					// It applies only to lines read after this one.
					String ligneDefinition = (Ligne.substring(".DEF".length()))
							.trim();
					String definition = (ligneDefinition.substring(0,
							ligneDefinition.indexOf(" "))).trim();
					String valeurDefinition = (ligneDefinition
							.substring(definition.length())).trim();
					definitions.setDefinitions(definition, valeurDefinition);
				}
				// LIGNE DÉBUTANT PAR .GLOBAL (déclaration explicite de label)
				else if (Ligne.startsWith(".GLOBAL")) {
					String Label = Ligne.substring(".GLOBAL".length()).trim();
					// The label always goes into data memory at the current pc, even inside a
					// program section.
					memoireDonnees.setLabel(Label, pc);

					printlndebug("Label declaration : " + Label + " = " + pc);
				}
				// LIGNE DÉBUTANT PAR .PROGRAM
				else if (Ligne.startsWith(".PROGRAM")) {
					// Switches to program mode. The optional address is parsed as in .DATA and
					// becomes both DefaultPC and the processor's start address.
					memdonneesactif = false;
					if (!Ligne.endsWith(".PROGRAM"))
						pc = Integer.parseInt("0"
								+ Ligne.substring(".PROGRAM".length()).trim());
					DefaultPC = pc;
					processeur.initDebutProgramme(DefaultPC);
					printlndebug("Start address for program = " + pc);
					memoireProgramme.setZoneProgramme(pc);
				}
				// LIGNE DÉBUTANT PAR .STACK
				else if (Ligne.startsWith(".STACK")) {
					memdonneesactif = true;
					// With an address, only sp changes and pc is kept. A bare ".STACK" uses the
					// current pc as the stack address.
					if (!Ligne.endsWith(".STACK"))
						sp = Integer.parseInt("0"
								+ Ligne.substring(".STACK".length()).trim());
					else
						sp = pc;
					memoireDonnees.setZonePile(sp);
					Controleur.initAdressePile(sp);
				}
				// LIGNE DÉBUTANT PAR .END
				else if (Ligne.startsWith(".END")) {

					// Fin du programme : instructions de type 32 jusqu'à la
					// fin de la mémoire programme
					memoireProgramme.setInstruction(pc, new Instruction(pc,
							32));
					pc++;
					for (i = pc; i < memoireProgramme.size(); i++) {
						memoireProgramme.setInstruction(i, new Instruction(
								i, 32));
					}
				}
				// Les lignes ne débutant pas par ; sont des labels, des
				// données ou des instructions
				else if (!(Ligne.startsWith(";")) && !(Ligne.equals(""))) {

					// LABEL
					if (Ligne.startsWith(".")) {
						// A ".NAME" line binds NAME to pc without moving pc. The current mode
						// decides whether it goes to data memory or program memory.
						String Label = Ligne.substring(".".length()).trim();
						if (memdonneesactif)
							memoireDonnees.setLabel(Label, pc);
						else
							memoireProgramme.setLabel(Label, pc);

					} // FIN LABEL
					else {

						StringTokenizer st = new StringTokenizer(Ligne, " ");
						String element = st.nextToken();

						// LIGNE DE DONNÉES SI LE PREMIER CARACTÈRE N'EST PAS
						// UNE LETTRE : une valeur après l'autre
						if ((element.charAt(0) < 'A') || (element.charAt(0) > 'Z')) {

							memoireDonnees.setInteger(pc++,
									Integer.parseInt(element));

							while (st.hasMoreTokens()) {
								element = st.nextToken();
								memoireDonnees.setInteger(pc++,
										Integer.parseInt(element));
							}

						}
						// LIGNE PROGRAMME
						else {

							instruction1 = element;
							nboperandes = 0;

							if (st.hasMoreTokens()) {
								// nextToken(",") switches the delimiter to the comma for the rest
								// of the line. "ADD R1, R2, R3" gives ADD, then R1, R2 and R3
								// after trimming. Anything after a third comma is not read.
								operande1 = st.nextToken(",").trim();
								nboperandes++;
							}
							if (st.hasMoreTokens()) {
								operande2 = st.nextToken(",").trim();
								nboperandes++;
							}
							if (st.hasMoreTokens()) {
								operande3 = st.nextToken(",").trim();
								nboperandes++;
							}

							// The operand fields keep values from earlier lines, so nboperandes
							// chooses the constructor. Each branch stores one instruction and
							// moves pc forward by one.
							if (nboperandes == 0) {
								memoireProgramme.setInstruction(pc,
										new Instruction(pc, instruction1));
								pc++;
							} else if (nboperandes == 1) {
								memoireProgramme.setInstruction(pc,
										new Instruction(pc, instruction1,
												operande1));
								pc++;
							} else if (nboperandes == 2) {
								memoireProgramme.setInstruction(pc,
										new Instruction(pc, instruction1,
												operande1, operande2));
								pc++;

							} else if (nboperandes == 3) {
								memoireProgramme
										.setInstruction(pc, new Instruction(pc,
												instruction1, operande1,
												operande2, operande3));
								pc++;

							}
						}

					}
				}

				// LECTURE DE LA LIGNE SUIVANTE
				Ligne = contenu_fichier.readLine();
				// Counts lines already finished, so the error message below numbers the first line
				// of the file as 0.
				nblignes++;
			} // while (readline)
			terminal.println("Load file : OK");
		} // try
		catch (IOException e) {
			terminal.println("Error : Problem during file read <"
					+ NomFichierComplet + ">");
			terminal.println("Load file : FAILED !!! ");
		} catch (NoSuchElementException e) {
			terminal.println("Error : Format problem during file read <"
					+ NomFichierComplet + ">");
			terminal.println("Line : " + nblignes + " : " + Ligne);
			terminal.println("Load file : FAILED !!! ");
		} finally {
			try {
				if (contenu_fichier != null)
					contenu_fichier.close();
			} catch (IOException e) {
			}
		}

		// EN SORTIE, TRANSFORMATION DES LABELS EN ENTIER
		memoireProgramme.setLabels();

	}

	public void SauvegardeProgrammeAvecNbExecutions(String NomFichierComplet) {

		// The dump starts at the program zone start set by .PROGRAM.
		int debut = memoireProgramme.getZoneProgramme();

		try {
			System.out.println("Ecriture du fichier : " + NomFichierComplet);
			File fdst = new File(NomFichierComplet);
			// Deleting and then creating the file replaces any earlier contents.
			fdst.delete();
			fdst.createNewFile();
			RandomAccessFile fichierTraceExecution = new RandomAccessFile(fdst,
					"rw");

			Instruction inst = memoireProgramme.getInstruction(debut);
			// Writes one line per instruction and stops at the first type-32 instruction, which
			// the .END handler writes.
			while (inst.type != 32) {

				fichierTraceExecution.writeBytes(inst.getAdresseHexa() + " : "
						+ inst.getLabel() + " " + inst.getMnemonique()
						+ " \t // Nb lectures = " + inst.getnbLectures()
						+ " \t ; Nb executions = " + inst.getnbExecutions() + "\n");
				debut++;
				inst = memoireProgramme.getInstruction(debut);
			}
			fichierTraceExecution.close();

		} catch (IOException ex) {
			System.out
					.println("Erreur lors de l'ouverture du fichier : "
							+ NomFichierComplet);
		}
	}

	public void setDebug(boolean d) {
		DEBUG = d;
	}

	public void setPipelineNaif(boolean p) {
		processeur.controleur.setPipelineNaif(p);
	}

	public void setMemoryDataTrace(String tmp) {
		// Only the exact strings "true" and "false" have an effect. Anything else leaves tracing
		// as it was.
		if (tmp.equals("true"))
			setTraceData(true);
		if (tmp.equals("false"))
			setTraceData(false);

	}

	public void setTraceData(boolean b) {
		// Uses the name of the last loaded file, which is empty before any load.
		Processeur.setTraceData(b, NomFichier);
	}

	public void setMemoryInstructionTrace(String tmp) {
		if (tmp.equals("true"))
			setTraceInstructions(true);
		if (tmp.equals("false"))
			setTraceInstructions(false);

	}

	public void setTraceInstructions(boolean b) {
		Processeur.setTraceInstructions(b, NomFichier);
	}

	public boolean getDebug() {
		return DEBUG;
	}

	public String getPrompt() {
		// The prompt shows the current cycle count, for example "Processor 12>".
		return ("Processor " + processeur.getCycle() + ">");
	}

	// ***** Méthodes utilitaires (interface processeur) **************
	// *************************************************************************
	public static Registre getRegistreEntier(int n) {
		return processeur.getRegistreEntier(n);
	}

	public static Registre getRegistreFlottant(int n) {
		return processeur.getRegistreFlottant(n);
	}

	public static Nombre getCaseDataMemoire(int adresse) {
		return memoireDonnees.getCaseDataMemoire(adresse);
	}

	public static Stage getEtagePipeline(int n) {
		return processeur.controleur.getStage(n);
	}

	public void setText(String message) {
		System.out.println(message);
	}

	// ********* MAIN *********************************************************
	// ***************************************************************************
	public static void main(String[] args) {
		// Construction sets the static terminal, which main then uses to start command processing
		// with a null line.
		new Systeme();

		terminal.execute(null);
	}
}
