package processeur;

import instruction.Instruction;

import pipeline.Stage;

public class Controleur {

	// Pointeur de pile de CALL et RET ; la pile monte depuis l'adresse de .STACK
	public static int pile = 0;

	public Stage etages[];

	public int pc = 0;

	public int nbCycles = 0;

	public int nbInstructions = 0;

	// Instruction lue au dernier cycle (points d'arrêt)
	public Instruction lue;

	private boolean pipelineNaif = false;

	public Controleur() {
		ConstructionPipeline(1);
	}

	public static void initAdressePile(int sp) {
		pile = sp;
	}

	// Étages IF, ID, EX1..EXn, MEM, WB
	public void ConstructionPipeline(int n) {
		etages = new Stage[n + 4];
		etages[0] = new Stage("IF");
		etages[1] = new Stage("ID");
		for (int i = 1; i <= n; i++)
			etages[i + 1] = new Stage("EX" + i);
		etages[n + 2] = new Stage("MEM");
		etages[n + 3] = new Stage("WB");
	}

	public Stage getStage(int n) {
		return etages[n];
	}

	public void setPipelineNaif(boolean p) {
		pipelineNaif = p;
	}

	public boolean exitDansDernierEtage() {
		Instruction instruction = etages[etages.length - 1].instruction;
		return instruction != null && instruction.fin();
	}

	// *****************************************************************************
	// Un cycle, du dernier étage vers le premier
	// *****************************************************************************

	public void cycle() {
		nbCycles++;
		lue = null;
		for (int i = etages.length - 1; i > 2; i--)
			etages[i].instruction = etages[i - 1].instruction;
		etages[2].instruction = null;

		Instruction id = etages[1].instruction;
		if (id != null && aleaDeDonnees(id))
			Instruction.nbCyclesPerdus++;
		else if (id != null) {
			etages[2].instruction = id;
			etages[1].instruction = null;
			if (!id.fin()) {
				id.execute();
				nbInstructions++;
			}
			if (id.estControle() && Instruction.mode == Instruction.DB) {
				if (id.suivante != id.adresse + 1)
					pc = id.suivante;
			} else if (id.estControle()
					&& (etages[0].instruction == null || etages[0].instruction.adresse != id.suivante)) {
				// Sans prédiction IF est vide ; avec prédiction, IF est vidé si elle a échoué
				etages[0].instruction = null;
				pc = id.suivante;
				Instruction.nbCyclesPerdus++;
			}
		}

		if (etages[1].instruction == null) {
			etages[1].instruction = etages[0].instruction;
			etages[0].instruction = null;
		}
		// Sans prédiction, rien n'est lu tant qu'une instruction de contrôle est en ID
		id = etages[1].instruction;
		if (etages[0].instruction != null
				|| (Instruction.mode == Instruction.NP && id != null && id.estControle()))
			return;
		lue = Systeme.getInstructionPC(pc);
		lue.nbLectures++;
		etages[0].instruction = lue;
		if (Processeur.traceInstructions != null)
			Processeur.traceInstructions.println(pc);
		if (lue.predit())
			pc = lue.cible();
		else if (!lue.fin())
			pc++;
	}

	// Une instruction devant ID écrit un registre que id lit, et son résultat n'est
	// pas encore là : ADD..DIV en EX1..EXn, LD en EX1..MEM, ou, sans envoi, toute
	// instruction en EX1..WB
	private boolean aleaDeDonnees(Instruction id) {
		for (int i = 2; i < etages.length; i++) {
			Instruction p = etages[i].instruction;
			if (p != null && id.dependDe(p)
					&& (pipelineNaif || i < etages.length - (p.type == Instruction.LD ? 1 : 2)))
				return true;
		}
		return false;
	}
}
