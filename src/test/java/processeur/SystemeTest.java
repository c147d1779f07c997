/*
 * Drives the simulator through its command terminal and checks the printed text and the registers,
 * memory and stages left behind. Each test gets a fresh Systeme in graphic mode, and its output is
 * caught in a buffer emptied at each execute call. Each test starts in the no-prediction mode.
 * Programs come from the example file or from temporary files, and go loads one, resets, applies
 * mode commands and runs it to the end, returning the final statistics line.
 */
package processeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import terminal.Terminable;

// Les commandes passent par Systeme.terminal, comme dans main ; la sortie arrive par
// setText, comme pour une interface graphique
public class SystemeTest {

	/**
	 * From the assertions, the example holds 3, 5, 7, 9 at TABLE (100 to 103) and leaves their
	 * sum, 24, at SOMME (104).
	 */
	private static final String SOMME = "exemples/somme.txt";

	private StringBuilder sortie = new StringBuilder();

	private Systeme systeme;

	@Before
	public void creeSysteme() {
		systeme = new Systeme();
		systeme.setGraphiqueSimulation(true);
		systeme.setSortieTexteGraphique(new Terminable() {
			public String getPrompt() {
				return "";
			}

			public void setText(String message) {
				sortie.append(message);
			}
		});
		// The control mode is static in Instruction, so without np it would carry over from an
		// earlier test.
		execute("np");
	}

	private String execute(String... lignes) {
		// Emptying the buffer first makes the return value hold only the output of these lines.
		sortie.setLength(0);
		for (String ligne : lignes)
			Systeme.terminal.execute(ligne);
		return sortie.toString();
	}

	private File fichier(String texte) throws Exception {
		File f = File.createTempFile("test", ".txt");
		f.deleteOnExit();
		Files.writeString(f.toPath(), texte);
		return f;
	}

	// lf d'un programme sans donnée, reset, les commandes, puis go ; rend la ligne de fin
	private String go(String programme, String... commandes) throws Exception {
		// The reset after loading clears pipeline and counters left by an earlier go in the same
		// test.
		execute("lf " + fichier(".PROGRAM 0\n" + programme + ".END\n"), "reset");
		execute(commandes);
		return execute("go");
	}

	@Test
	public void demarrageAboutEchoExit() throws Exception {
		// Runs main in a separate JVM with the same class path, feeding commands on standard
		// input. Output must end with the closing banner, so nothing after exit is run.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "processeur.Systeme").start();
		p.getOutputStream().write(
				"about\nfoo\necho hi\nechooff\necho no\nechoon\necho yes\nnl 2\nexit\necho after\n"
						.getBytes());
		p.getOutputStream().close();
		String texte = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(texte.startsWith("Processor 0> "));
		assertTrue(texte.contains("Welcome in this processor simulation tool."));
		assertTrue(texte.contains("behavioral of the pipeline controller"));
		assertTrue(texte.contains("Error : unknown command <foo>\nlf : load file < file>\n"));
		assertTrue(texte.contains("hi\n") && !texte.contains("no\n") && texte.contains("yes\n"));
		assertTrue(texte.contains("> \n\nProcessor 0> "));
		assertTrue(texte.endsWith("By ...\n--------------------------------------------\n"));
	}

	@Test
	public void chargementDuProgramme() {
		assertEquals("Load file : OK\n", execute("lf " + SOMME));
		// TABLE resolves as a data label, so five cells from 100 are shown.
		assertEquals("100 : 3\n101 : 5\n102 : 7\n103 : 9\n104 : 0\n", execute("sm TABLE 5"));
		assertEquals(1, Systeme.memoireDonnees.getAdresseLabel("UN"));
		assertEquals("ADD R1, R0, 4", Systeme.getInstructionPC(0).getMnemonique());
		assertEquals("AJOUTE", Systeme.getInstructionPC(9).getLabel());
		assertEquals(200, Controleur.pile);
		// Address 12 holds no instruction, so the lookup gives the end marker, type 32.
		assertEquals(32, Systeme.getInstructionPC(12).type);
	}

	@Test
	public void erreursDeChargement() throws Exception {
		assertEquals("Error : Problem during file read <absent>\nLoad file : FAILED !!! \n",
				execute("lf absent"));
		File f = fichier(".PROGRAM 0\nADD R1, R2, R3\nMOVE R1, R2\n.END\n");
		assertEquals("Error : Format problem during file read <" + f + ">\nLine : 2 : MOVE R1, R2\n"
				+ "Load file : FAILED !!! \n", execute("lf " + f));
		// ADD with only two operands fails the operand-count check.
		assertTrue(execute("lf " + fichier(".PROGRAM 0\nADD R1, R2\n")).contains("Line : 1"));
		// The file loads, then operand resolution fails on the unknown label, so OK comes before
		// the error.
		assertEquals("Load file : OK\nError : Unknown label <LOIN>\n", execute("lf "
				+ fichier(".PROGRAM 0\nJ LOIN\n.END\n")));
		assertEquals("Error : For input string: \"x\"\n", execute("lc x"));
	}

	@Test
	public void fichierDeConfiguration() throws Exception {
		assertEquals("Configuration of pipeline : OK\nConfiguration of integer file registers : OK\n"
				+ "Configuration of float file registers : OK\n",
				execute("lcf " + fichier("ne 3\nnir 8\nnfr 2\n")));
		// With ne 3 the stages are IF, ID, EX1 to EX3, MEM and WB, so index 4 is EX3 and 6 is WB.
		assertEquals("EX3", Systeme.getEtagePipeline(4).nom);
		assertEquals("WB", Systeme.getEtagePipeline(6).nom);
		assertTrue(execute("sir").endsWith("R7 = 0\n"));
		// Two floating registers fit on one row, since a row break comes only after every fourth.
		assertEquals("F0 = 0.0\tF1 = 0.0\n", execute("sfr"));
	}

	@Test
	public void adresseDeDepartEtCycles() {
		execute("lf " + SOMME, "nc");
		assertEquals("Processor 1>", systeme.getPrompt());
		execute("lc 2");
		// After three cycles (nc then lc 2), instruction 0 is in EX1, 1 in ID and 2 in IF; MEM and
		// WB are still empty.
		assertEquals(1, Systeme.getEtagePipeline(1).instruction.adresse);
		assertEquals(0, Systeme.getEtagePipeline(2).instruction.adresse);
		assertEquals("IF\t: LD R3, 0(R2)\nID\t: ADD R2, R0, TABLE\nEX1\t: ADD R1, R0, 4\nMEM\t: \nWB\t: \n",
				execute("spi"));
		// sa 7 sets the start address, so the first fetch after reset reads address 7.
		execute("reset", "sa 7", "nc");
		assertEquals(7, Systeme.getEtagePipeline(0).instruction.adresse);
	}

	@Test
	public void executionResetEtInterfaceGraphique() {
		execute("lf " + SOMME);
		String fin = "End of program : 48 cycles, 31 instructions, 12 lost cycles\n";
		assertEquals(fin, execute("go"));
		assertTrue(systeme.executionTerminee());
		assertEquals(24, (int) Systeme.getRegistreEntier(4).valeur);
		assertEquals("104 : 24\n", execute("sm SOMME 1"));
		assertEquals("R2 = 104\n", execute("sr r2"));
		assertTrue(execute("sir").startsWith("R0 = 0\tR1 = 0\tR2 = 104\tR3 = 9\nR4 = 24"));
		assertEquals("Reset processor (empty pipeline) : OK\n", execute("reset"));
		assertEquals("Processor 0>", systeme.getPrompt());
		assertEquals(null, Systeme.getEtagePipeline(4).instruction);
		assertFalse(systeme.executionTerminee());
		// A second run after reset gives the same statistics, while address 104 then reads 48,
		// twice the first sum.
		assertEquals(fin, execute("run 0"));
		assertEquals(48, (int) Systeme.getCaseDataMemoire(104).valeur);
		assertEquals("Error : unknown register <X1>\n", execute("sr X1"));
	}

	@Test
	public void pointsDArret() {
		// The first cont stops in the cycle that fetches address 2, with R4 still 0. The next
		// stops at the following fetch of 2, with R4 = 3.
		execute("lf " + SOMME, "setb 2", "cont");
		assertEquals(2, Systeme.getEtagePipeline(0).instruction.adresse);
		assertEquals(0, (int) Systeme.getRegistreEntier(4).valeur);
		execute("cont");
		assertEquals(2, Systeme.getEtagePipeline(0).instruction.adresse);
		assertEquals(3, (int) Systeme.getRegistreEntier(4).valeur);
		execute("delb 2", "cont");
		assertTrue(systeme.executionTerminee());
	}

	@Test
	public void modesDeControle() throws Exception {
		// R1 takes 3, 2, 1, so BNEZ is taken twice and falls through once.
		String boucle = "ADD R1, R0, 3\n.B\nSUB R1, R1, 1\nBNEZ R1, B\nADD R2, R2, 1\n";
		// Without prediction, fetch waits while a control instruction is in ID, costing one cycle
		// per branch: three.
		assertTrue(go(boucle).endsWith("3 lost cycles\n"));
		// L'instruction retardée s'exécute à chaque tour
		assertTrue(go(boucle, "db").endsWith("10 instructions, 0 lost cycles\n"));
		// Backward branches are predicted taken, so only the final fall-through misses.
		assertTrue(go(boucle, "sp").endsWith(" 1 lost cycles\n"));
		// Backward not taken misses both taken rounds.
		assertTrue(go(boucle, "sta - not taken").endsWith(" 2 lost cycles\n"));
		// The 2-bit counter starts at 0: two not-taken predictions miss and move it to 2. Its
		// taken prediction then misses the fall-through.
		assertTrue(go(boucle, "sta - taken", "dp").endsWith(" 3 lost cycles\n"));
		// With 1 bit, the first miss sets the counter to 1, the second round hits and the
		// fall-through misses.
		assertTrue(go(boucle, "dyn 1").endsWith(" 2 lost cycles\n"));
		// nbBits is static, so 2 bits are restored for the tests that follow.
		execute("dyn 2");
		// Le programme de l'exemple donne la même somme dans chaque mode
		for (String mode : new String[] { "db", "sp", "dp" }) {
			creeSysteme();
			execute(mode, "lf " + SOMME, "go");
			assertEquals("104 : 24\n", execute("sm SOMME 1"));
		}
	}

	@Test
	public void aleasDeDonnees() throws Exception {
		String ld = "LD R1, 0(R0)\nADD R2, R1, R1\n", add = "ADD R1, R0, 1\nADD R2, R1, R1\n";
		// ADD must wait for LD to leave MEM, one stall; two instructions plus the end marker take
		// 8 cycles.
		assertTrue(go(ld).endsWith("8 cycles, 2 instructions, 1 lost cycles\n"));
		assertTrue(go(add).endsWith(" 0 lost cycles\n"));
		// With three EX stages, LD blocks while in EX2, EX3 and MEM (3 stalls), and ADD while in
		// EX2 and EX3 (2).
		assertTrue(go(ld, "ne 3").endsWith(" 3 lost cycles\n"));
		assertTrue(go(add, "ne 3").endsWith(" 2 lost cycles\n"));
		execute("ne 1");
		systeme.setPipelineNaif(true);
		// The naive pipeline waits through MEM and WB for any producer: two stalls for LD and ADD
		// alike.
		assertTrue(go(ld).endsWith(" 2 lost cycles\n"));
		assertTrue(go(add).endsWith(" 2 lost cycles\n"));
		assertEquals(2, (int) Systeme.getRegistreEntier(2).valeur);
		// Naive mode is still on: DIV F2 waits two cycles for F1, and ST waits one more for F2
		// with DIV R3 in between.
		assertTrue(go("ADD F1, F0, 7\nDIV F2, F1, 2\nDIV R3, R0, 7\nST F2, 5(R0)\n").endsWith(
				" 3 lost cycles\n"));
		// 7 divided by 2 stays 3.5 in an F register and is stored as a floating cell.
		assertEquals("F2 = 3.5\n", execute("sr F2"));
		assertEquals("5 : 3.5\n", execute("sm 5 1"));
	}

	@Test
	public void debug() {
		assertEquals("Debug mode : on\n", execute("debug"));
		assertTrue(systeme.getDebug());
		// Debug mode prints loading details before the usual result.
		assertTrue(execute("lf " + SOMME).startsWith("Start address for program = 0\n"));
		assertEquals("Debug mode : off\n", execute("debug"));
	}

	@Test
	public void tracesEtListing() throws Exception {
		// A copy makes the trace files appear beside a temporary file rather than beside the
		// example.
		File f = fichier(new String(Files.readAllBytes(new File(SOMME).toPath())));
		execute("lf " + f);
		systeme.setMemoryDataTrace("true");
		systeme.setMemoryInstructionTrace("true");
		execute("go");
		systeme.setMemoryDataTrace("false");
		systeme.setMemoryInstructionTrace("false");
		List<String> data = Files.readAllLines(new File(f + ".data.trace").toPath());
		// The first accesses are a read at 100, a write and read at 200, where the stack starts,
		// and a read at 101.
		assertEquals("[R 100, W 200, R 200, R 101]", data.subList(0, 4).toString());
		assertTrue(data.contains("W 104"));
		List<String> inst = Files.readAllLines(new File(f + ".inst.trace").toPath());
		// The instruction trace logs the pc of each fetch in order.
		assertEquals("[0, 1, 2, 3]", inst.subList(0, 4).toString());
		File listing = fichier("");
		systeme.SauvegardeProgrammeAvecNbExecutions(listing.getPath());
		List<String> lignes = Files.readAllLines(listing.toPath());
		assertEquals(12, lignes.size());
		// The BOUCLE load was fetched and executed four times, once per table element.
		assertEquals("0002 : BOUCLE LD R3, 0(R2) \t // Nb lectures = 4 \t ; Nb executions = 4",
				lignes.get(2));
		// Only the program copy was marked deleteOnExit, so the traces are removed here.
		new File(f + ".data.trace").delete();
		new File(f + ".inst.trace").delete();
	}
}
