/*
 * Holds data memory as an array of numbers that all start as integer zero, plus a table of data
 * labels and aliases. Loading fills cells through setInteger and labels through setLabel.
 * Instructions go through lire and ecrire, which also log R or W and the address to the data trace
 * when it is open. getCaseDataMemoire and ShowContenu read without logging.
 */
package memoire;

import java.util.HashMap;

import nombre.Nombre;

import processeur.Processeur;
import processeur.Systeme;

public class MemoireDonnees {

	private Nombre cases[];

	// Labels de données et alias : nom -> adresse ou valeur
	private HashMap<String, Integer> labels = new HashMap<String, Integer>();

	private int zoneDonnees;

	private int zonePile;

	public MemoireDonnees(int taille) {
		cases = new Nombre[taille];
		for (int i = 0; i < taille; i++)
			cases[i] = new Nombre(0, false);
	}

	public boolean isLabel(String label) {
		return labels.containsKey(label);
	}

	public int getAdresseLabel(String label) {
		return labels.get(label);
	}

	public void setLabel(String label, int adresse) {
		labels.put(label, adresse);
	}

	public void setZoneDonnees(int adresse) {
		zoneDonnees = adresse;
	}

	public void setZonePile(int adresse) {
		zonePile = adresse;
	}

	public void setInteger(int adresse, int valeur) {
		cases[adresse] = new Nombre(valeur, false);
	}

	public Nombre getCaseDataMemoire(int adresse) {
		return cases[adresse];
	}

	// Commande "sm" : une ligne par case
	public void ShowContenu(int adresse, int nb) {
		for (int i = adresse; i < adresse + nb; i++)
			Systeme.println(i + " : " + cases[i]);
	}

	// ***** Accès des instructions, écrits dans la trace de données *********
	// *************************************************************************

	public Nombre lire(int adresse) {
		trace("R ", adresse);
		return cases[adresse];
	}

	public void ecrire(int adresse, Nombre n) {
		trace("W ", adresse);
		// A fresh Nombre is stored, so later changes to the source register do not reach memory;
		// lire, by contrast, hands back the stored object itself.
		cases[adresse] = new Nombre(n.valeur, n.flottant);
	}

	private void trace(String acces, int adresse) {
		// Tracing is off while Processeur.traceData is null.
		if (Processeur.traceData != null)
			Processeur.traceData.println(acces + adresse);
	}
}
