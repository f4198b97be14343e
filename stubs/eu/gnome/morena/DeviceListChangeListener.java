// Stand-in de la llibreria Morena (comercial, cap registre no la serveix): només el que el projecte crida.
package eu.gnome.morena;

public interface DeviceListChangeListener {

	void deviceConnected(Device device);

	void deviceDisconnected(Device device);

	void listChanged();

}
