/*
 * Shared result strings and the labels the tray menu uses for the feeder and flatbed units.
 */
package cat.aoc.scanner.bridge.util;

public class StringConstants {
	
	public static final String SUCCESS            = "success";
	public static final String FAILURE            = "failure";
	public static final String FLATBED_LITERAL      = "Cristall";
	public static final String FEEDER_LITERAL       = "Safata";
	

}
