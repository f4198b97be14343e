/*
 * The scan unit of a ScanJob; its next() releases the Latch for FLATBED and calls notifyAll
 * otherwise.
 */
package cat.aoc.scanner.bridge.service;

public enum ScanJobType {
	FEEDER,
	FLATBED
}
