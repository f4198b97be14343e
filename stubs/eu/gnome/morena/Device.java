// Stand-in de la llibreria Morena (comercial, cap registre no la serveix): només el que el projecte crida.
package eu.gnome.morena;

public interface Device {

	/** Nom del fitxer on es desa la pàgina de la propera transferència. */
	void setFileName(String fileName);

}
