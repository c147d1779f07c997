package processeur;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Constantes des lignes .DEF
public class Definitions {

	private HashMap<String, String> definitions = new HashMap<String, String>();

	public void setDefinitions(String nom, String valeur) {
		definitions.put(nom, valeur);
	}

	// Chaque mot entier qui est un nom défini est remplacé par sa valeur
	public String substr(String ligne) {
		for (Map.Entry<String, String> d : definitions.entrySet())
			ligne = ligne.replaceAll("\\b" + Pattern.quote(d.getKey()) + "\\b",
					Matcher.quoteReplacement(d.getValue()));
		return ligne;
	}
}
