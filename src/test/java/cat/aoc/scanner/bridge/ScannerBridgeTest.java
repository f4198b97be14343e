/*
 * Runs the whole program as ScannerBridge.main starts it, over scanners listed in a temporary
 * device file, with a WebSocketClient acting as the web page. Each test sends JSON commands
 * through the one shared page connection and reads replies from a single queue, filtered by a
 * clientId unique to that test so that leftovers from other tests are skipped. Tests that change
 * the device file restore it in finally and wait until the program sees two scanners again, since
 * the other tests rely on both. Menu tests build the tray menu and fire its action listeners
 * directly.
 */
package cat.aoc.scanner.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cat.aoc.scanner.bridge.util.PopupMenuBuilder;
import cat.aoc.scanner.bridge.wrapper.ManagerWrapper;

import com.google.gson.Gson;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.PopupMenu;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * El programa tal com s'engega (ScannerBridge.main) sobre els escàners del stand-in de Morena,
 * amb una pàgina web simulada per un client WebSocket. El menú necessita una pantalla (Xvfb).
 */
class ScannerBridgeTest {

	private static final String DUPLEX = "Escàner Dúplex";
	private static final String GLASS = "Escàner de Vidre";
	private static final int SHEETS = 10;
	/**
	 * Each line is name;feeder unit;glass unit;duplex;sheets, as WIAScanner parses it: DUPLEX has
	 * feeder 1, glass 0, duplex and SHEETS sheets; GLASS has no feeder (-1), glass 0 and no
	 * sheets.
	 */
	private static final String DEVICES = DUPLEX + ";1;0;true;" + SHEETS + "\n" + GLASS + ";-1;0;false;0\n";
	private static final Gson GSON = new Gson();
	/**
	 * Shared by every page client: the socket thread fills it and next() drains it.
	 */
	private static final BlockingQueue<Map<?, ?>> RECEIVED = new LinkedBlockingQueue<>();
	private static final String ORIGIN = "https://seu.exemple.cat";

	private static Path devices;
	private static URI address;
	private static WebSocketClient page;

	@BeforeAll
	static void start() throws Exception {
		devices = Files.createTempFile("devices", ".txt");
		writeDevices(DEVICES);
		System.setProperty("morena.devices", devices.toString());
		final int port;
		// Port 0 lets the OS pick a free port; the socket is closed again so that the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Both properties must be set before main, which reads the port and, in a field
		// initializer, the allowed origins.
		System.setProperty("scanner.bridge.port", String.valueOf(port));
		System.setProperty("scanner.bridge.origins", "http://localhost:8000," + ORIGIN);
		ScannerBridge.main(new String[0]);

		address = new URI("ws://localhost:" + port);
		page = page(ORIGIN);
		// El servidor s'engega en un fil propi
		boolean open = page.connectBlocking();
		// The server binds on its own thread, so the first connect can fail; up to 50 retries 100
		// ms apart give it about 5 seconds.
		for (int i = 0; i < 50 && !open; i++) {
			Thread.sleep(100);
			open = page.reconnectBlocking();
		}
		assertTrue(open);
	}

	@AfterAll
	static void stop() throws Exception {
		page.closeBlocking();
		ManagerWrapper.free();
		Files.delete(devices);
	}

	@Test
	void menuShowsTheDeviceInUseAndEveryScannerWithItsUnits() {
		// After a choice, the first menu line names the device and unit in use.
		choose(DUPLEX, "Safata");
		final List<String> labels = labels(PopupMenuBuilder.build());

		assertEquals(DUPLEX + " - Safata", labels.get(0));
		final int duplex = labels.indexOf(DUPLEX);
		// Units are listed under their device, indented by five spaces and followed by a
		// separator, which AWT labels "-"; GLASS shows only the glass unit because its feeder unit
		// is -1.
		assertEquals(List.of("     Safata", "     Cristall", "-"), labels.subList(duplex + 1, duplex + 4));
		final int glass = labels.indexOf(GLASS);
		assertEquals(List.of("     Cristall", "-"), labels.subList(glass + 1, glass + 3));
		assertEquals("Aturar el mòdul de connexió amb el scanner", labels.get(labels.size() - 1));
	}

	@Test
	void menuExitClosesTheDeviceSessionAndEndsTheProgram() throws Exception {
		// Runs this class's main in a child JVM with the same classpath and device file, so that
		// the exit item can end a process without ending the test run.
		final Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dfile.encoding=UTF-8", "-Dmorena.devices=" + devices,
				ScannerBridgeTest.class.getName()).redirectErrorStream(true).start();
		// Reads the output until the child closes it, before waitFor, so a full pipe cannot block
		// the child.
		final String output = new String(program.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// Exit code 0 rather than main's 2 shows that the exit item ended the process itself.
		assertEquals(0, program.waitFor(), output);
		assertTrue(output.contains("Tancant la sessió amb els dispositius d'escaneig\nSessió tancada"), output);
	}

	/** El programa del test de sortida: obre la sessió i tria la darrera opció del menú. */
	public static void main(String[] args) {
		ManagerWrapper.get();
		final PopupMenu menu = PopupMenuBuilder.build();
		// Fires the first listener of the last menu item with a null event; the exit test expects
		// that item to be the exit action.
		menu.getItem(menu.getItemCount() - 1).getActionListeners()[0].actionPerformed(null);
		// Reached only if the action returns, and the test then sees code 2 and fails.
		System.exit(2);
	}

	@Test
	void requestDeviceInfoListsEveryScannerToPagesOfAnAllowedOriginOnly() throws Exception {
		final Map<?, ?> reply = send("deviceInfo", "{'command':'requestDeviceInfo'}");

		assertEquals("success", reply.get("result"));
		assertEquals(Set.of(DUPLEX, GLASS), deviceNames(reply));
		// The device entries sent to the page must not carry a wiaDevice field.
		assertTrue(((List<?>) reply.get("deviceInfo")).stream().noneMatch(d -> ((Map<?, ?>) d).containsKey("wiaDevice")));
		// An Origin outside scanner.bridge.origins is refused during the handshake, so
		// connectBlocking returns false.
		assertFalse(page("https://aliena.example").connectBlocking());
	}

	@Test
	void flatbedChosenInTheMenuGivesOnePageOfTheFormatThenTheEnd() throws Exception {
		choose(DUPLEX, "Cristall");
		final Map<?, ?> first = send("flatbed", "{'command':'scanDocument','resolution':300,'format':'A4'}");

		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(
				Base64.getDecoder().decode((String) first.get("image"))));
		// 2481 × 3510 pixels is A4 (8.27 × 11.7 inches) at 300 dpi.
		assertEquals(2481, image.getWidth());
		assertEquals(3510, image.getHeight());
		assertEquals(true, next("flatbed").get("endOfDocument"));
	}

	@Test
	void feederChosenInTheMenuGivesBothSidesOfEverySheetThenTheEnd() {
		choose(DUPLEX, "Safata");
		// WIAScanner feeds sheets × 2 pages when duplex is on, 20 here; the next transfer fails
		// with FEEDER_EMPTY, which ScanJob turns into endOfDocument because its page count is
		// above 0.
		Map<?, ?> reply = send("feeder", "{'command':'scanDocument','resolution':100}");
		int pages = 0;
		while (reply.containsKey("image")) {
			pages++;
			reply = next("feeder");
		}

		assertEquals(2 * SHEETS, pages);
		assertEquals(true, reply.get("endOfDocument"));
	}

	@Test
	void stopEndsTheFeederScanInProgressAndFailsWithNoneRunning() {
		choose(DUPLEX, "Safata");
		// The first image proves that the feeder scan is running before stop is sent.
		assertTrue(send("stop", "{'command':'scanDocument'}").containsKey("image"));
		// Pages already in flight may arrive before the stop reply, so the loop counts them; kill
		// clears moreImages, so later transfers send nothing.
		Map<?, ?> reply = send("stop", "{'command':'stopScanDocument'}");
		// Starts at 1 for the image consumed above.
		int pages = 1;
		while (reply.containsKey("image")) {
			pages++;
			reply = next("stop");
		}

		assertEquals("stopScanDocument", reply.get("command"));
		assertEquals("success", reply.get("result"));
		assertTrue(pages < 2 * SHEETS);
		// With no job running, the service refuses the stop.
		final Map<?, ?> none = send("stop", "{'command':'stopScanDocument'}");
		assertEquals("failure", none.get("result"));
		assertEquals("No hi ha cap escaneig en curs", none.get("message"));
	}

	@Test
	void refusedCommandsGetTheReasonAsAFailure() {
		// 150 dpi is outside the accepted resolutions.
		final Map<?, ?> resolution = send("refused", "{'command':'scanDocument','resolution':150}");
		assertEquals("failure", resolution.get("result"));
		assertEquals("Només es suporta com a resolució d'escaneig 100dpi, 200dpi o 300dpi", resolution.get("message"));

		final Map<?, ?> format = send("refused", "{'command':'scanDocument','format':'A5'}");
		assertEquals("failure", format.get("result"));
		assertEquals("Només es suporta com a formats d'escaneig A4 i A3", format.get("message"));

		// An unknown command reaches the final else of onMessage, and the exception's message
		// comes back as a failure.
		final Map<?, ?> unknown = send("refused", "{'command':'scanPhoto'}");
		assertEquals("failure", unknown.get("result"));
		assertEquals("Comanda desconeguda: scanPhoto", unknown.get("message"));
	}

	@Test
	void pluggedScannersChangeTheDeviceListAndTheMenu() throws Exception {
		try {
			// Adds a scanner with feeder unit 0, no glass and one sheet; the Manager rereads the
			// file every second and notifies its listeners.
			writeDevices(DEVICES + "Escàner Nou;0;-1;false;1\n");
			assertEquals(Set.of(DUPLEX, GLASS, "Escàner Nou"), awaitDevices(3));
			assertTrue(labels(PopupMenuBuilder.build()).contains("Escàner Nou"));
		} finally {
			// Restored even on failure, since the other tests expect exactly two scanners.
			writeDevices(DEVICES);
		}
		// Waits for the removal too, so the next test does not see a stale list.
		assertEquals(Set.of(DUPLEX, GLASS), awaitDevices(2));
		assertFalse(labels(PopupMenuBuilder.build()).contains("Escàner Nou"));
	}

	@Test
	void withNoScannerConnectedBothRequestsFailUntilOneIsPluggedIn() throws Exception {
		try {
			// An empty file leaves the Manager with no devices; requestDeviceInfo then fails
			// without deviceInfo, which awaitDevices counts as zero.
			writeDevices("");
			awaitDevices(0);
			assertEquals("failure", send("none", "{'command':'requestDeviceInfo'}").get("result"));
			final Map<?, ?> scan = send("none", "{'command':'scanDocument'}");
			assertEquals("failure", scan.get("result"));
			assertEquals("No hi ha cap scanner connectat", scan.get("message"));
		} finally {
			writeDevices(DEVICES);
		}
		// The scan below works only once the program sees the scanners again.
		awaitDevices(2);
		assertTrue(send("none", "{'command':'scanDocument','resolution':100}").containsKey("image"));
		assertEquals(true, next("none").get("endOfDocument"));
	}

	/** Una pàgina web de l'origen indicat que desa els missatges que rep. */
	private static WebSocketClient page(String origin) {
		// Each page sends its Origin header, which the server checks during the handshake.
		return new WebSocketClient(address, Map.of("Origin", origin)) {
			public void onOpen(ServerHandshake handshake) {
			}

			public void onMessage(String message) {
				// Gson parses each message as a Map, with JSON true as a Boolean, which
				// assertEquals(true, ...) relies on.
				RECEIVED.add(GSON.fromJson(message, Map.class));
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception e) {
			}
		};
	}

	/** Envia una comanda de la pàgina web i en torna la primera resposta. */
	private static Map<?, ?> send(String clientId, String command) {
		// Inserts the clientId field after the opening brace and turns single quotes into double:
		// "{'command':'x'}" with client "a" becomes {"clientId":"a","command":"x"}, so values must
		// hold no apostrophe.
		page.send(command.replace("{", "{'clientId':'" + clientId + "',").replace('\'', '"'));
		return next(clientId);
	}

	private static Map<?, ?> next(String clientId) {
		try {
			while (true) {
				// Waits at most 20 seconds per message; messages for other clients are dropped,
				// not put back.
				final Map<?, ?> message = RECEIVED.poll(20, TimeUnit.SECONDS);
				assertNotNull(message, "Sense resposta per al client " + clientId);
				if (clientId.equals(message.get("clientId"))) {
					return message;
				}
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static Set<?> deviceNames(Map<?, ?> reply) {
		// Returns a set, so the order of the devices does not matter.
		return ((List<?>) reply.get("deviceInfo")).stream().map(d -> ((Map<?, ?>) d).get("name")).collect(Collectors.toSet());
	}

	/** Espera que el programa vegi el nombre d'escàners indicat i en torna els noms. */
	private static Set<?> awaitDevices(int count) throws InterruptedException {
		// Polls up to 50 times, 200 ms apart, about 10 seconds, which covers the Manager's
		// one-second reread.
		for (int i = 0; i < 50; i++) {
			final Map<?, ?> reply = send("plug", "{'command':'requestDeviceInfo'}");
			// A failure reply has no deviceInfo and counts as no scanners.
			final Set<?> names = reply.containsKey("deviceInfo") ? deviceNames(reply) : new HashSet<>();
			if (names.size() == count) {
				return names;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("El programa no veu " + count + " escàners");
	}

	// El canvi de fitxer és atòmic perquè el stand-in no llegeixi una línia a mitges
	private static void writeDevices(String lines) throws Exception {
		// Created in the temp directory like the device file, so the atomic move stays on one file
		// system.
		final Path next = Files.createTempFile("devices", ".txt");
		Files.writeString(next, lines);
		// The Manager's timer can read the file at any moment; the atomic replace means it sees
		// either the old or the new contents whole.
		Files.move(next, devices, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static List<String> labels(PopupMenu menu) {
		final List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			// Separators come back as "-", the label AWT gives them.
			labels.add(menu.getItem(i).getLabel());
		}
		return labels;
	}

	/** Tria al menú la unitat d'un escàner, com ho fa l'usuari. */
	private static void choose(String device, String unit) {
		final PopupMenu menu = PopupMenuBuilder.build();
		final List<String> labels = labels(menu);
		// Walks forward from the device label to the first following line with the indented unit
		// label.
		int i = labels.indexOf(device);
		while (!labels.get(i).equals("     " + unit)) {
			i++;
		}
		// Fires the item's first listener directly with a null event, as a click would.
		menu.getItem(i).getActionListeners()[0].actionPerformed(null);
	}

}
