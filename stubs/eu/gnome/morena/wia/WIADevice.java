// Stand-in de la llibreria Morena (comercial, cap registre no la serveix): només el que el projecte crida.
package eu.gnome.morena.wia;

import eu.gnome.morena.Device;

public interface WIADevice extends Device {

}
