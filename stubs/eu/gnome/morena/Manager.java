// Stand-in de la llibreria Morena (comercial, cap registre no la serveix): només el que el projecte crida.
// Els escàners surten del fitxer de text que indica la propietat morena.devices (per defecte
// stubs/devices.txt), una línia per escàner; mentre la sessió és oberta el torna a llegir cada segon
// i avisa els listeners dels escàners afegits o trets.
package eu.gnome.morena;

import eu.gnome.morena.wia.WIAScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class Manager {

	private static Manager instance;

	private final List<DeviceListChangeListener> listeners = new CopyOnWriteArrayList<>();
	private final Timer timer = new Timer("Morena device list", true);
	// Escàners connectats, per la línia del fitxer que els descriu
	private Map<String, WIAScanner> devices = new LinkedHashMap<>();

	private Manager() {
		refresh();
		timer.schedule(new TimerTask() {
			public void run() {
				refresh();
			}
		}, 1000, 1000);
	}

	public static synchronized Manager getInstance() {
		if (instance == null) {
			instance = new Manager();
		}
		return instance;
	}

	public void addDeviceListChangeListener(DeviceListChangeListener listener) {
		listeners.add(listener);
	}

	public synchronized List<Device> listDevices() {
		return new ArrayList<Device>(devices.values());
	}

	public void close() {
		timer.cancel();
		synchronized (Manager.class) {
			instance = null;
		}
	}

	private void refresh() {
		final List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(System.getProperty("morena.devices", "stubs/devices.txt")));
		} catch (IOException e) {
			return;
		}
		final List<WIAScanner> removed;
		final List<WIAScanner> added;
		synchronized (this) {
			final Map<String, WIAScanner> read = new LinkedHashMap<>();
			for (String line : lines) {
				if (!line.isBlank() && !line.startsWith("#")) {
					read.put(line, devices.containsKey(line) ? devices.get(line) : new WIAScanner(line));
				}
			}
			removed = new ArrayList<>(devices.values());
			removed.removeAll(read.values());
			added = new ArrayList<>(read.values());
			added.removeAll(devices.values());
			devices = read;
		}
		// Els listeners s'avisen fora del bloqueig
		for (DeviceListChangeListener listener : listeners) {
			removed.forEach(listener::deviceDisconnected);
			added.forEach(listener::deviceConnected);
			if (!removed.isEmpty() || !added.isEmpty()) {
				listener.listChanged();
			}
		}
	}

}
