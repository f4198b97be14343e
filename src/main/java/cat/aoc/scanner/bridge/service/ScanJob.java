package cat.aoc.scanner.bridge.service;

import cat.aoc.scanner.bridge.ScannerBridge;
import cat.aoc.scanner.bridge.items.Command;
import cat.aoc.scanner.bridge.util.Latch;
import cat.aoc.scanner.bridge.util.StringConstants;

import eu.gnome.morena.TransferListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Tasca d'escaneig d'un client: rep les pàgines del dispositiu i les envia al client que l'ha demanat.
 */
public class ScanJob implements TransferListener {
	
	/** Codi d'error WIA d'alimentador buit (WIA_ERROR_PAPER_EMPTY). */
	private static final int FEEDER_EMPTY = 0x80210003;
	
	private final String clientId;
	private final Latch latch;
	private ScanJobType type;
	// Deixa de ser cert quan l'escaneig acaba o s'atura
	private volatile boolean moreImages = true;
	private int pages = 0;
	
	public ScanJob(String clientId, Latch latch) {
		this.clientId = clientId;
		this.latch = latch;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public void setType(ScanJobType type) {
		this.type = type;
	}
	
	public boolean hasMoreImages() {
		return moreImages;
	}
	
	@Override
	public void transferDone(File file) {
		try {
			// Pages that arrive after a stop or failure are not sent, but they still wake the
			// waiting thread and their file is still deleted.
			if (moreImages) {
				System.out.println("Enviant la pàgina " + (++pages) + " al client " + clientId);
				send("scanDocument", StringConstants.SUCCESS, "image",
						Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
			}
			next();
		} catch (IOException e) {
			// A page that cannot be read ends the job like a device failure, with code 0.
			transferFailed(0, e.getMessage());
		} finally {
			file.delete();
		}
	}
	
	@Override
	public void transferFailed(int code, String message) {
		if (moreImages) {
			moreImages = false;
			// An empty feeder is a normal end only once a page has been sent; empty at the first
			// page it is reported as a failure.
			if (type == ScanJobType.FEEDER && pages > 0 && code == FEEDER_EMPTY) {
				// L'alimentador s'ha buidat: el document és complet
				manuallyEndScanJob();
			} else {
				System.out.println("L'escaneig ha fallat (" + code + "): " + message);
				send("scanDocument", StringConstants.FAILURE, "message", message);
			}
		}
		// Called even when the job has already ended, so the scanning thread is never left
		// waiting.
		next();
	}
	
	/** Envia el senyal de fi de document. */
	public void manuallyEndScanJob() {
		send("scanDocument", StringConstants.SUCCESS, "endOfDocument", true);
	}
	
	/** Atura l'escaneig: no es demanen ni s'envien més pàgines. */
	public void kill() {
		moreImages = false;
		send("stopScanDocument", StringConstants.SUCCESS, "message", "L'escaneig s'ha aturat");
	}
	
	// Desperta el fil d'escaneig que espera la pàgina
	private void next() {
		// The type must be set before the first transfer; with no type, the job's monitor is
		// notified instead of the latch.
		if (type == ScanJobType.FLATBED) {
			latch.release();
		} else {
			synchronized (this) {
				notifyAll();
			}
		}
	}
	
	private void send(String command, String result, String key, Object value) {
		final Command message = new Command(clientId, command);
		message.put("result", result);
		message.put(key, value);
		ScannerBridge.send(message);
	}

}
