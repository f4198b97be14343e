// Stand-in de la llibreria Morena (comercial, cap registre no la serveix): només el que el projecte crida.
package eu.gnome.morena;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {

	public static void setLogLevel(Level level) {
		Logger.getLogger("eu.gnome.morena").setLevel(level);
	}

}
