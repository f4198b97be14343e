package cat.aoc.scanner.bridge;

import cat.aoc.scanner.bridge.items.Command;
import cat.aoc.scanner.bridge.items.DeviceInfoCommand;
import cat.aoc.scanner.bridge.service.IScanService;
import cat.aoc.scanner.bridge.service.ScanServiceImpl;
import cat.aoc.scanner.bridge.util.StringConstants;
import cat.aoc.scanner.bridge.wrapper.DeviceInfo;
import cat.aoc.scanner.bridge.wrapper.ManagerWrapper;

import com.google.gson.Gson;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mòdul de connexió amb el scanner: icona a la safata del sistema i servidor WebSocket local
 * que porta les comandes de la pàgina web al servei d'escaneig i n'hi torna les respostes.
 */
public class ScannerBridge extends WebSocketServer {
	
	/**
	 * Used when the system property scanner.bridge.port is not set.
	 */
	public static final int DEFAULT_PORT = 8181;
	
	private static final Gson GSON = new Gson();
	// Connexió de cada client, per enviar-li les respostes i les pàgines
	private static final Map<String, WebSocket> CLIENTS = new ConcurrentHashMap<String, WebSocket>();
	
	private final IScanService scanService = new ScanServiceImpl();
	// Orígens de les pàgines web que s'hi poden connectar, separats per comes
	private final List<String> origins = Arrays.asList(System.getProperty("scanner.bridge.origins", "").split(","));
	
	public ScannerBridge(int port) {
		// Binds to the loopback address only, so only programs on this machine can connect.
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		// Que el programa es pugui tornar a engegar encara que el port tingui connexions acabades de tancar
		setReuseAddr(true);
	}
	
	public static void main(String[] args) throws Exception {
		// Without a system tray the program still runs, with only the WebSocket server.
		if (SystemTray.isSupported()) {
			final TrayIcon trayIcon = ManagerWrapper.getTrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB));
			trayIcon.setImageAutoSize(true);
			SystemTray.getSystemTray().add(trayIcon);
		}
		ManagerWrapper.get();
		// Integer.getInteger falls back to 8181 when the property is missing or not a number;
		// start() returns at once and the server listens on its own thread.
		new ScannerBridge(Integer.getInteger("scanner.bridge.port", DEFAULT_PORT)).start();
	}
	
	/** Envia un missatge a la connexió del client que indica. */
	public static void send(Command command) {
		// A reply for an unknown client or a closed connection is dropped without notice.
		final WebSocket conn = CLIENTS.get(command.getClientId());
		if (conn != null && conn.isOpen()) {
			conn.send(GSON.toJson(command));
		}
	}
	
	@Override
	public void onMessage(WebSocket conn, String text) {
		// Gson parses every JSON number in an untyped Map as a Double.
		final Map<?, ?> message = GSON.fromJson(text, Map.class);
		final String clientId = (String) message.get("clientId");
		final String command = (String) message.get("command");
		// Stored before the command runs, so even a failure reply reaches this connection.
		CLIENTS.put(clientId, conn);
		try {
			if ("requestDeviceInfo".equals(command)) {
				final List<DeviceInfo> devices = ManagerWrapper.getDeviceList();
				if (devices.isEmpty()) {
					send(new DeviceInfoCommand(clientId, StringConstants.FAILURE, "No hi ha cap dispositiu connectat"));
				} else {
					final DeviceInfoCommand reply = new DeviceInfoCommand(clientId, StringConstants.SUCCESS);
					reply.setDeviceInfo(devices);
					send(reply);
				}
			} else if ("scanDocument".equals(command)) {
				// A JSON 300 arrives as 300.0 and is passed on as 300L; a missing resolution is
				// passed on as null.
				final Number resolution = (Number) message.get("resolution");
				scanService.scanDocument((String) message.get("deviceName"),
						(resolution != null) ? resolution.longValue() : null, (String) message.get("format"), clientId);
			} else if ("stopScanDocument".equals(command)) {
				scanService.stopScanDocument();
			} else {
				// Routed through the catch so an unknown command gets the usual failure reply,
				// e.g. "Comanda desconeguda: scanPhoto".
				throw new Exception("Comanda desconeguda: " + command);
			}
		} catch (Exception e) {
			System.out.println("La comanda '" + command + "' del client " + clientId + " ha fallat: " + e.getMessage());
			// The failure keeps the command name it answers, so the page can tell which request
			// failed.
			final Command failure = new Command(clientId, command);
			failure.put("result", StringConstants.FAILURE);
			failure.put("message", e.getMessage());
			send(failure);
		}
	}
	
	/** Refusa les pàgines d'un origen no permès; els clients que no són navegadors no envien Origin. */
	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
			throws InvalidDataException {
		// Throwing here makes the library refuse the handshake, so the page's connection never
		// opens.
		if (request.hasFieldValue("Origin") && !origins.contains(request.getFieldValue("Origin"))) {
			throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Origen no permès: " + request.getFieldValue("Origin"));
		}
		return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
	}
	
	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		System.out.println("Nova connexió de " + conn.getRemoteSocketAddress());
	}
	
	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		// Removes every clientId mapped to this connection, since one connection may hold several.
		CLIENTS.values().removeIf(c -> c == conn);
	}
	
	@Override
	public void onError(WebSocket conn, Exception e) {
		e.printStackTrace();
	}
	
	@Override
	public void onStart() {
		System.out.println("Esperant comandes a ws://" + getAddress().getHostString() + ":" + getPort());
	}

}
