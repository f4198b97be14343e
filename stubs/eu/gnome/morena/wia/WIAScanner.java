// Stand-in de la llibreria Morena (comercial, cap registre no la serveix): només el que el projecte crida.
// Un escàner WIA descrit per una línia del fitxer de dispositius:
// nom;unitat de l'alimentador;unitat del vidre (-1 on no n'hi ha);dúplex;fulls a l'alimentador.
// Cada transferència escriu una pàgina en blanc (una imatge PNG de la mida de setFrame) a la carpeta temporal.
package eu.gnome.morena.wia;

import eu.gnome.morena.Scanner;
import eu.gnome.morena.TransferListener;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import javax.imageio.ImageIO;

public class WIAScanner implements WIADevice, Scanner {

	/** Codi d'error WIA d'alimentador buit (WIA_ERROR_PAPER_EMPTY). */
	public static final int FEEDER_EMPTY = 0x80210003;

	private final String uid;
	private final String name;
	private final int feederUnit;
	private final int flatbedUnit;
	private final boolean duplexSupported;
	private final int sheets;

	private String fileName = "morena";
	private int width = 827;
	private int height = 1170;
	private boolean duplexEnabled;
	// Escaneig que buida ara l'alimentador i pàgines que n'han sortit
	private TransferListener feeding;
	private int pagesFed;

	public WIAScanner(String line) {
		final String[] fields = line.split(";");
		uid = UUID.nameUUIDFromBytes(line.getBytes(StandardCharsets.UTF_8)).toString();
		name = fields[0].trim();
		feederUnit = Integer.parseInt(fields[1].trim());
		flatbedUnit = Integer.parseInt(fields[2].trim());
		duplexSupported = Boolean.parseBoolean(fields[3].trim());
		sheets = Integer.parseInt(fields[4].trim());
	}

	public String getUID() {
		return uid;
	}

	/** Unitat per defecte: el vidre on n'hi ha. */
	public int getFunctionalUnit() {
		return (flatbedUnit > -1) ? flatbedUnit : feederUnit;
	}

	public int getPgcount() {
		return sheets;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	// El stand-in no fa servir el mode ni la resolució: la mida de la pàgina ve de setFrame
	public void setMode(int mode) {
	}

	public void setResolution(int resolution) {
	}

	public void setFrame(int left, int top, int right, int bottom) {
		width = right - left;
		height = bottom - top;
	}

	public int getFeederFunctionalUnit() {
		return feederUnit;
	}

	public int getFlatbedFunctionalUnit() {
		return flatbedUnit;
	}

	public boolean isDuplexSupported() {
		return duplexSupported;
	}

	public void setDuplexEnabled(boolean enabled) {
		duplexEnabled = enabled && duplexSupported;
	}

	public void startTransfer(TransferListener listener) {
		startTransfer(listener, getFunctionalUnit());
	}

	public void startTransfer(final TransferListener listener, final int functionalUnit) {
		new Thread("WIA transfer") {
			public void run() {
				if (functionalUnit == feederUnit) {
					if (listener != feeding) {
						feeding = listener;
						pagesFed = 0;
					}
					if (pagesFed == sheets * (duplexEnabled ? 2 : 1)) {
						// Alimentador buit: es torna a omplir per al proper escaneig
						feeding = null;
						listener.transferFailed(FEEDER_EMPTY, "L'alimentador és buit");
						return;
					}
					pagesFed++;
				}
				try {
					final File page = File.createTempFile(fileName, ".png");
					final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
					Arrays.fill(((DataBufferByte) image.getRaster().getDataBuffer()).getData(), (byte) 255);
					ImageIO.write(image, "png", page);
					listener.transferDone(page);
				} catch (IOException e) {
					listener.transferFailed(0, e.getMessage());
				}
			}
		}.start();
	}

	public String toString() {
		return name;
	}

}
