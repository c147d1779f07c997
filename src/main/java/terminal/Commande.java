package terminal;

public class Commande {

	public String nom;

	public String description;

	public String methode;

	public int nbArguments;

	// La troisième valeur de la table des commandes n'est pas lue par le terminal.
	public Commande(String nom, String description, int niveau, String methode,
			int nbArguments) {
		this.nom = nom;
		this.description = description;
		this.methode = methode;
		this.nbArguments = nbArguments;
	}
}
