/*
 * Keeps the one scan job in progress in a static field shared by every thread; each accessor
 * synchronizes on the class, and reset clears it.
 */
package cat.aoc.scanner.bridge;

import cat.aoc.scanner.bridge.service.ScanJob;

/**
 * Conté la tasca d'escaneig en curs.
 */
public class CurrentScanJobHolder {
	
	private static ScanJob currentScanJob = null;
	
	public static synchronized ScanJob getCurrentScanJob() {
		return currentScanJob;
	}
	
	public static synchronized void setCurrentScanJob(ScanJob scanJob) {
		currentScanJob = scanJob;
	}
	
	public static synchronized void reset() {
		currentScanJob = null;
	}

}
