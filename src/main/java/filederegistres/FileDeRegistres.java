/*
 * Builds a bank of n registers named by prefix and index, and prints them four to a row; only the
 * prefix F gives floating registers.
 */
package filederegistres;

public class FileDeRegistres {

	public Registre registres[];

	// n registres nommés R0.. (entiers) ou F0.. (flottants)
	public FileDeRegistres(int n, String prefixe) {
		registres = new Registre[n];
		for (int i = 0; i < n; i++)
			registres[i] = new Registre(prefixe + i, prefixe.equals("F"));
	}

	public String toString() {
		String texte = "";
		// Each register whose index is 3, 7 or 11 ends a row with a newline and the others get a
		// tab, so eight registers print as two rows; trim drops the last separator.
		for (int i = 0; i < registres.length; i++)
			texte += registres[i] + (i % 4 == 3 ? "\n" : "\t");
		return texte.trim();
	}
}
