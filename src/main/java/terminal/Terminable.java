package terminal;

// Ce que le terminal demande à l'objet qui reçoit ses commandes, ou à une sortie graphique
public interface Terminable {

	public String getPrompt();

	public void setText(String message);
}
