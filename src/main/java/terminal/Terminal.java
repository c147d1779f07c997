/*
 * Reads text commands and passes each one to the method of the target object named in the matching
 * Commande, found by reflection. Commands must be registered with addCommande before execute.
 * Output goes to standard output, or in graphic mode to the Terminable given by setPanelTextArea,
 * which must be set before graphic mode is used.
 */
package terminal;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.StringTokenizer;

public class Terminal {

	private Terminable objet;

	private Terminable panelTextArea;

	private boolean modeGraphique = false;

	private ArrayList<Commande> commandes = new ArrayList<Commande>();

	public Terminal(Terminable objet) {
		this.objet = objet;
	}

	public void addCommande(Commande commande) {
		commandes.add(commande);
	}

	// *****************************************************************************
	// execute(null) : boucle sur l'entrée standard jusqu'à sa fin.
	// execute(ligne) : la commande est la méthode de même nom de l'objet ; un
	// argument absent vaut "", les mots en trop sont ignorés.
	// *****************************************************************************

	public void execute(String ligne) {
		if (ligne == null) {
			Scanner entree = new Scanner(System.in);
			while (true) {
				print(objet.getPrompt() + " ");
				// The interactive loop ends only when standard input runs out.
				if (!entree.hasNextLine())
					return;
				execute(entree.nextLine());
			}
		}
		// Only the first three whitespace-separated tokens count: "sm TABLE 5" gives sm, TABLE and
		// 5.
		StringTokenizer st = new StringTokenizer(ligne);
		if (!st.hasMoreTokens())
			return;
		String nom = st.nextToken();
		String argument1 = st.hasMoreTokens() ? st.nextToken() : "";
		String argument2 = st.hasMoreTokens() ? st.nextToken() : "";
		for (Commande commande : commandes)
			if (commande.nom.equals(nom)) {
				try {
					// Commands declaring 0 or 1 argument call a one-String method, so every target
					// method takes at least one String, even if it ignores it.
					if (commande.nbArguments < 2)
						objet.getClass().getMethod(commande.methode, String.class)
								.invoke(objet, argument1);
					else
						objet.getClass()
								.getMethod(commande.methode, String.class, String.class)
								.invoke(objet, argument1, argument2);
				} catch (InvocationTargetException e) {
					// Wraps an exception thrown by the command itself; its cause is shown, as in
					// "For input string" for lc x.
					println("Error : " + e.getCause().getMessage());
				} catch (ReflectiveOperationException e) {
					println("Error : " + e.getMessage());
				}
				return;
			}
		// An unknown name prints an error followed by the whole command list.
		println("Error : unknown command <" + nom + ">");
		for (Commande commande : commandes)
			println(commande.nom + " : " + commande.description);
	}

	public void println(String message) {
		print(message + "\n");
	}

	public void print(String message) {
		if (modeGraphique)
			panelTextArea.setText(message);
		else
			System.out.print(message);
	}

	public void setModeGraphique(boolean modeGraphique) {
		this.modeGraphique = modeGraphique;
	}

	public void setPanelTextArea(Terminable panelTextArea) {
		this.panelTextArea = panelTextArea;
	}
}
