/*
 * Keeps one shared scanning Manager session for the whole process, plus a registry of connected
 * WIA scanners and the currently selected one. The first get() opens the session, registers a
 * connect/disconnect listener and fills two maps, keyed by UID and by name, from the devices
 * already present. Each connect or disconnect updates both maps and the selection, then rebuilds
 * the tray popup menu once a tray icon has been set. Call get() before reading the device list.
 * free() closes the session but keeps the maps and the selection.
 */
package cat.aoc.scanner.bridge.wrapper;

import cat.aoc.scanner.bridge.util.Converter;
import cat.aoc.scanner.bridge.util.PopupMenuBuilder;

import eu.gnome.morena.Device;
import eu.gnome.morena.DeviceListChangeListener;
import eu.gnome.morena.Manager;
import eu.gnome.morena.wia.WIAScanner;

import java.awt.Image;
import java.awt.TrayIcon;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gestiona el Manager per evitar que a possibles accessos concurrents no s'obtinguin múltiples
 * instàncies de Manager.
 *
 */
public class ManagerWrapper {
    
    private static Manager manager = null;
    private static TrayIcon trayIcon = null;
    private static DeviceInfo currentlySelectedDevice = null;
    /**
     * The listener callbacks change these maps without taking the class lock, so they use
     * concurrent maps instead.
     */
    private static Map<String, DeviceInfo> devicesByUID = new ConcurrentHashMap<>();
    private static Map<String, DeviceInfo> devicesByName = new ConcurrentHashMap<>();
    
    public static synchronized Manager get() {
        
        // Runs only when no session exists. After free() the next call opens a new session and
        // registers a new listener.
        if (manager == null) {
            
            System.out.println("Establint sessió amb els dispositius d'escaneig");
            manager = Manager.getInstance();
            
            //"Subscriure" el listener a esdeveniments de connexió de dispositius
            DeviceListChangeListener deviceListChangeListener = new DeviceListChangeListener() {
                public void deviceConnected(Device device) {
                    if (device != null && device instanceof WIAScanner) {
                        System.out.println("Un nou dispositiu ha estat connectat: '"+ device +"'");
                        DeviceInfo deviceInfo = Converter.toDeviceInfo((WIAScanner) device);
                        devicesByUID.put(deviceInfo.getUID(), deviceInfo);
                        devicesByName.put(deviceInfo.getName(), deviceInfo);
                        // A reconnecting device with the selected device's name replaces the old
                        // entry, so the user's choice carries over to the new object.
                        if (currentlySelectedDevice == null ||
                                currentlySelectedDevice.getName().equals(deviceInfo.getName())) {
                            currentlySelectedDevice = deviceInfo;
                        }
                        updateTrayMenu();
                    }
                }
                
                public void deviceDisconnected(Device device) {
                    if (device != null && device instanceof WIAScanner) {
                        System.out.println("El dispositiu '"+ device +"' ha estat desconnectat");
                        // A new DeviceInfo is built only to read the UID and name needed for
                        // removal.
                        DeviceInfo deviceInfo = Converter.toDeviceInfo((WIAScanner) device);
                        devicesByUID.remove(deviceInfo.getUID());
                        devicesByName.remove(deviceInfo.getName());
                        if (currentlySelectedDevice != null &&
                                currentlySelectedDevice.getName().equals(deviceInfo.getName())) {
                            // Falls back to any remaining device. ConcurrentHashMap gives no
                            // iteration order, so which one is picked is not fixed.
                            if (devicesByUID.size() > 0) {
                                currentlySelectedDevice = devicesByUID.values().iterator().next();
                            } else {
                                currentlySelectedDevice = null;
                            }
                        }
                        updateTrayMenu();
                    }
                }
                
                public void listChanged() {
                    System.out.println("La llista de dispositius ha canviat!");
                }
                
            };
            manager.addDeviceListChangeListener(deviceListChangeListener);
            System.out.println("Listener de dispositius registrat");
            System.out.println("Dispositius registrats al sistema: ");
            List<Device> devices = manager.listDevices();
            for (Device device : devices) {
                if (device != null && device instanceof WIAScanner) {
                    DeviceInfo deviceInfo = Converter.toDeviceInfo((WIAScanner) device);
                    devicesByUID.put(deviceInfo.getUID(), deviceInfo);
                    devicesByName.put(deviceInfo.getName(), deviceInfo);
                    // Matters after a free()/get() cycle: the kept selection is swapped for the
                    // freshly built entry with the same name.
                    if (currentlySelectedDevice != null &&
                            deviceInfo.getName().equals(currentlySelectedDevice.getName())) {
                        
                        currentlySelectedDevice = deviceInfo;
                    }
                    System.out.println("  - "+ deviceInfo.getName());
                }
            }
            
            // If no name matched, the first device in map iteration order becomes selected.
            if (currentlySelectedDevice == null && devicesByUID.size() > 0) {
                currentlySelectedDevice = devicesByUID.values().iterator().next();
            }
            
            updateTrayMenu();
            
        }
        
        return manager;
        
    }
    
    private static void updateTrayMenu() {
        // No effect until a tray icon exists, so changes made before then do not show in the menu.
        if (trayIcon != null) {
            trayIcon.setPopupMenu(PopupMenuBuilder.build());
            System.out.println("Menu actualitzat");
        }
    }
    
    public static synchronized List<DeviceInfo> getDeviceList() {
        
        // Returns a copy, so callers can iterate it while the listener keeps changing the map.
        return new LinkedList<DeviceInfo>(devicesByUID.values());
        
    }
    
    public static synchronized DeviceInfo getCurrentlyInUse() {
        return currentlySelectedDevice;
    }
    
    /**
     * Accepts any DeviceInfo, including null or one that is not in the maps.
     */
    public static synchronized void setCurrentlyInUse(DeviceInfo deviceInfo) {
        currentlySelectedDevice = deviceInfo;
    }
    
    public static synchronized void free() {
        if (manager != null) {
            System.out.println("Tancant la sessió amb els dispositius d'escaneig");
            // Errors from close are swallowed so that the manager is always reset to null and the
            // next get() can start over.
            try {
                manager.close();
            } catch (Throwable t) {
            }
            manager = null;
            System.out.println("Sessió tancada");
        }
    }

    /**
     * Not synchronized. The image is used only on the first call, and later calls return the
     * existing icon.
     */
    public static TrayIcon getTrayIcon(Image image) {
        if (trayIcon == null) {
            trayIcon = new TrayIcon(image, "Mòdul de connexió amb el scanner - Organització Exemple");
        }
        
        return trayIcon;
    }
    
    /**
     * Replaces the icon whose menu updateTrayMenu rebuilds, and null turns menu updates off.
     */
    public static void setTrayIcon(TrayIcon tIcon) {
        trayIcon = tIcon;
    }

}
