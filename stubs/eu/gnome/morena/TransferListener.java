// Stand-in de la llibreria Morena (comercial, cap registre no la serveix): només el que el projecte crida.
package eu.gnome.morena;

import java.io.File;

public interface TransferListener {

	void transferDone(File file);

	void transferFailed(int code, String message);

}
