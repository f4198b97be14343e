/*
 * Checks scan requests and runs each one on its own thread, using the device the user picked in
 * the tray menu. scanDocument checks the resolution and format against the static tables. The
 * thread then configures the scanner, picks the feeder or flatbed unit and blocks until the
 * transfer ends, reporting failures through the ScanJob. The job is published in
 * CurrentScanJobHolder and its thread in RUNNING_JOBS, so stopScanDocument can reach both.
 */
package cat.aoc.scanner.bridge.service;

import cat.aoc.scanner.bridge.CurrentScanJobHolder;
import cat.aoc.scanner.bridge.util.Latch;
import cat.aoc.scanner.bridge.wrapper.DeviceInfo;
import cat.aoc.scanner.bridge.wrapper.ManagerWrapper;

import eu.gnome.morena.Configuration;
import eu.gnome.morena.Device;
import eu.gnome.morena.Manager;
import eu.gnome.morena.Scanner;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class ScanServiceImpl implements IScanService {
	
	/**
	 * Keyed by format, and the null key makes a missing format behave as A4. Each array is scaled
	 * by the resolution to get the scan frame, with W selecting its first value and H its second.
	 */
	private static final Map<String, int[]> SIZES = new HashMap<String, int[]>();
    private static final Map<Long, Integer> RESOLUTIONS;
    private static final Map<String, Thread> RUNNING_JOBS;
    
    static {
        SIZES.put(null, new int[] { 827, 1170 });
        SIZES.put("A4", new int[] { 827, 1170 });
        SIZES.put("A3", new int[] { 1170, 1654 });
                
        RESOLUTIONS = new HashMap<Long, Integer>();
        RESOLUTIONS.put(null, 300);
        RESOLUTIONS.put(100L, 100);
        RESOLUTIONS.put(200L, 200);
        RESOLUTIONS.put(300L, 300);        
        
        // Conté una referencia a les tasques d'escaneig en execució
        RUNNING_JOBS = new HashMap<String, Thread>();
    }
	
	public static final int W = 0;
    public static final int H = 1;
    public static final int A4 = 0;
    public static final int A3 = 1;
    
    public static final String DEFAULT_FORMAT = "A4";
    public static final Long DEFAULT_RESOLUTION = 300L;
    
    public ScanServiceImpl() {
        Configuration.setLogLevel(Level.INFO);
    }
	
	@Override
	public void scanDocument(String deviceName, Long resolution, String format, String clientId) throws Exception {
		
		if ("true".equalsIgnoreCase(System.getProperty("morena.debug"))) {
            Configuration.setLogLevel(Level.ALL);
        }
		
		// containsKey accepts null because both tables have a null entry, so a missing resolution
		// scans at 300 and a missing format scans as A4. A value like 150 or A5 fails here, before
		// any thread starts.
		if (!RESOLUTIONS.containsKey(resolution)) {
			throw new Exception("Només es suporta com a resolució d'escaneig 100dpi, 200dpi o 300dpi");
		}
		
		if (!SIZES.containsKey(format)) {
			throw new Exception("Només es suporta com a formats d'escaneig A4 i A3");
		}
		
		// El dispositiu identificat per l'usuari
		final DeviceInfo jobDeviceInfo = ManagerWrapper.getCurrentlyInUse();
		
		final Latch latch = new Latch();
		final ScanJob scanJob = new ScanJob(clientId, latch);
        final Thread job = new Thread() {

            public void run() {
                final Manager manager = ManagerWrapper.get();

                final Device selectedDevice = selectDevice(manager);
                if ((selectedDevice != null) && (selectedDevice instanceof Scanner)) {
                    CurrentScanJobHolder.setCurrentScanJob(scanJob);

                    final Scanner scanner = (Scanner) selectedDevice;
                    scanner.setMode(0x10);
                    scanner.setResolution(RESOLUTIONS.get(resolution));

                    System.out.println("Àrea d'escaneig establerta a : [0, 0]x[" +
                    		((SIZES.get(format)[W] * RESOLUTIONS.get(resolution)) / 100)+", " +
                    		((SIZES.get(format)[H] * RESOLUTIONS.get(resolution)) / 100)+"]");
                    
                    // For A4 at 300 dpi the frame is 827*300/100 = 2481 by 1170*300/100 = 3510,
                    // and A3 at 100 dpi gives 1170 by 1654.
                    scanner.setFrame(0, 0,
                    		((SIZES.get(format)[W] * RESOLUTIONS.get(resolution)) / 100),
                    		((SIZES.get(format)[H] * RESOLUTIONS.get(resolution)) / 100));

                    final int feederUnit = scanner.getFeederFunctionalUnit();
                    final int flatbedUnit = scanner.getFlatbedFunctionalUnit();
                    
                    // Seleccionar el tipus de lector
                    // El lector seleccionat és el que s'ha configurat com a unitat de lectura
                    // per defecte
                    int selectedUnit = -1;
                    // A currentUnit that is not a number leaves -1, and the feeder is then
                    // preferred if the device reports one, else the flatbed. If the parsed unit
                    // matches neither, no branch below runs and nothing is scanned.
                    if (jobDeviceInfo != null) {
	                    try {
	                    	selectedUnit = Integer.parseInt(jobDeviceInfo.getCurrentUnit());
	                    } catch(NumberFormatException e) {	                    	
	                    }
	            	}
                    if (selectedUnit == -1) {
                    	selectedUnit = (feederUnit > -1) ? feederUnit : flatbedUnit;
                    }

                    System.out.println("Feeder unit slot  : " + feederUnit);
                    System.out.println("Flatbed unit slot : " + flatbedUnit);
                    System.out.println("Selected unit slot : " + selectedUnit);
                    
                    try {
                        if (selectedUnit == feederUnit) {
                            System.out.println("Iniciant escaneig a scanner de tipus 'Feeder'");
                            scanJob.setType(ScanJobType.FEEDER);

                            if (scanner.isDuplexSupported()) {
                                scanner.setDuplexEnabled(true);
                            }

                            // Each pass starts one transfer into a new timestamped file and waits
                            // on the job's monitor, so the loop moves on only after something
                            // notifies scanJob. It stops when the job reports no more images.
                            while (scanJob.hasMoreImages()) {
                                synchronized (scanJob) {
                                    selectedDevice.setFileName("mi_" + System.currentTimeMillis());
                                    scanner.startTransfer(scanJob, feederUnit);
                                    scanJob.wait();
                                }
                            }
                        } else if (selectedUnit == flatbedUnit) {
                        	System.out.println("Iniciant escaneig a scanner de tipus 'Flatbed'");
                        	
                            // The latch is locked before startTransfer so that a release during
                            // the transfer is not missed. If the job still expects images after
                            // await returns, the document is ended by hand.
                            scanJob.setType(ScanJobType.FLATBED);
                            
                            // Bloquejar el latch abans d'iniciar la transferència
                            latch.lock();
                            
                            scanner.startTransfer(scanJob);
                            
                            // Aturar i esperar conclussió del thread
                            latch.await();
                            
                            // Enviar el senyal de fi d'escaneig
                            if (scanJob.hasMoreImages()) {
                                System.out.println("Enviant senyal de finalització de document");
                                scanJob.manuallyEndScanJob();
                            }

                        }
                    } catch (final InterruptedException e) {
                    } catch (final Exception e) {
                        // An InterruptedException, as raised by stopScanDocument's interrupt
                        // during wait or await, ends the thread silently. Any other error is
                        // reported to the client with code 0 and the exception message.
                        e.printStackTrace();
                        scanJob.transferFailed(0, e.getMessage());
                    } finally{
                    	CurrentScanJobHolder.reset();
                    }

                } else { // L'escaneig ha fallat, no hi ha cap scanner disponible
                    scanJob.transferFailed(22, "No hi ha cap scanner connectat");
                }

                System.out.println("Scan thread terminated");
                RUNNING_JOBS.remove(clientId);
            }
        };

        job.setName("Document scan thread");
        job.start();
        // Registered after start() under the same client ID the thread removes on exit, so
        // stopScanDocument can find it while the scan runs.
        RUNNING_JOBS.put(scanJob.getClientId(), job);
		
	}

	@Override
	public synchronized void stopScanDocument() {
		final ScanJob scanJob = CurrentScanJobHolder.getCurrentScanJob();		
		if (scanJob == null) {
			throw new IllegalStateException("No hi ha cap escaneig en curs");
		}
		 // Si es tracta d'una atura forçada comunicar-ho
        scanJob.kill();
        
        // Aturar el thread per comunicar-li-ho que ha de causar la mort
        final Thread job = RUNNING_JOBS.get(scanJob.getClientId());
        if (job != null) {
            job.interrupt();
        }

        // Tancar el context d'execució del client
        CurrentScanJobHolder.reset();		
	}
	
	/**
	 * Ignores the manager argument and returns the WIA device of the user's current selection, or
	 * null when nothing is selected, which makes the scan thread report that no scanner is
	 * connected.
	 */
	@Override
	public Device selectDevice(final Manager manager) {
		final DeviceInfo currentlyInUse = ManagerWrapper.getCurrentlyInUse();
		return (currentlyInUse != null) ? currentlyInUse.getWiaDevice() : null;
	}
	

}
