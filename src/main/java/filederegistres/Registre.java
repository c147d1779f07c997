/*
 * A named number, integer or floating, that starts at zero and prints as name = value.
 */
package filederegistres;

import nombre.Nombre;

public class Registre extends Nombre {

	public String nom;

	public Registre(String nom, boolean flottant) {
		super(0, flottant);
		this.nom = nom;
	}

	public String toString() {
		return nom + " = " + super.toString();
	}
}
