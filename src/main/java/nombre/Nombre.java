package nombre;

// Valeur d'une case mémoire ou d'un registre, entière ou flottante
public class Nombre {

	public double valeur;

	public boolean flottant;

	public Nombre(double valeur, boolean flottant) {
		this.flottant = flottant;
		set(valeur);
	}

	// Une valeur entière est tronquée
	public void set(double v) {
		valeur = flottant ? v : (int) v;
	}

	public String toString() {
		return flottant ? Double.toString(valeur) : Integer.toString((int) valeur);
	}
}
