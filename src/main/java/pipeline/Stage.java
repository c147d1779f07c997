package pipeline;

import instruction.Instruction;

// Un étage du pipeline et l'instruction qu'il contient (null s'il est vide)
public class Stage {

	public String nom;

	public Instruction instruction;

	public Stage(String nom) {
		this.nom = nom;
	}

	public String toString() {
		return nom + "\t: " + (instruction == null ? "" : instruction.getMnemonique());
	}
}
