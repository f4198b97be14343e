package cat.aoc.scanner.bridge.items;

import java.util.HashMap;

/**
 * Missatge intercanviat amb la pàgina web: el client que l'ha demanat, la comanda i les dades.
 */
public class Command extends HashMap<String, Object> {
	
	private static final long serialVersionUID = 2380526342179420917L;
	
	/**
	 * Being a map, Gson writes each entry as a JSON field; clientId and command are always set
	 * here.
	 */
	public Command(String clientId, String command) {
		put("clientId", clientId);
		put("command", command);
	}
	
	public String getClientId() {
		return (String) get("clientId");
	}

}
