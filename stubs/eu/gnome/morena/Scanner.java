// Stand-in de la llibreria Morena (comercial, cap registre no la serveix): només el que el projecte crida.
package eu.gnome.morena;

public interface Scanner extends Device {

	void setMode(int mode);

	void setResolution(int resolution);

	void setFrame(int left, int top, int right, int bottom);

	int getFeederFunctionalUnit();

	int getFlatbedFunctionalUnit();

	boolean isDuplexSupported();

	void setDuplexEnabled(boolean enabled);

	/** Escaneja una pàgina de la unitat per defecte, en un fil propi. */
	void startTransfer(TransferListener listener);

	/** Escaneja una pàgina de la unitat indicada, en un fil propi. */
	void startTransfer(TransferListener listener, int functionalUnit);

}
