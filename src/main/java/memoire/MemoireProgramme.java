package memoire;

import instruction.Instruction;

import java.util.HashMap;

public class MemoireProgramme {

	private Instruction instructions[];

	// Labels du programme : nom -> adresse
	public HashMap<String, Integer> labels = new HashMap<String, Integer>();

	private int zoneProgramme;

	public MemoireProgramme(int taille) {
		instructions = new Instruction[taille];
	}

	public int size() {
		return instructions.length;
	}

	public void setInstruction(int adresse, Instruction instruction) {
		instructions[adresse] = instruction;
	}

	// null pour une case vide
	public Instruction getInstruction(int adresse) {
		return instructions[adresse];
	}

	// Lecture : une case vide ou hors de la mémoire donne une instruction de fin
	public Instruction getInstructionPC(int pc) {
		Instruction instruction = pc >= 0 && pc < size() ? instructions[pc] : null;
		return instruction == null ? new Instruction(pc, 32) : instruction;
	}

	public void setZoneProgramme(int adresse) {
		zoneProgramme = adresse;
	}

	public int getZoneProgramme() {
		return zoneProgramme;
	}

	public void setLabel(String label, int adresse) {
		labels.put(label, adresse);
	}

	// Une fois le fichier lu : chaque instruction reçoit son label, puis ses
	// opérandes deviennent des nombres
	public void setLabels() {
		for (String label : labels.keySet())
			if (instructions[labels.get(label)] != null)
				instructions[labels.get(label)].label = label;
		for (Instruction instruction : instructions)
			if (instruction != null)
				instruction.setLabels();
	}

	public void reinitialiseInstructions() {
		for (Instruction instruction : instructions)
			if (instruction != null)
				instruction.reinitialise();
	}
}
