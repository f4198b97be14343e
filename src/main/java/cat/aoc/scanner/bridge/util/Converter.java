/*
 * Copies a WIA scanner's identity and capabilities into a DeviceInfo, turning unit numbers, duplex
 * support and page count into strings, and keeps the scanner itself so selectDevice can later
 * return it.
 */
package cat.aoc.scanner.bridge.util;

import cat.aoc.scanner.bridge.wrapper.DeviceInfo;

import eu.gnome.morena.wia.WIAScanner;

public class Converter {
	
	
	public static DeviceInfo toDeviceInfo(final WIAScanner wiaDevice) {
		
		final DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setUID(wiaDevice.getUID());
		deviceInfo.setFeeder(String.valueOf(wiaDevice.getFeederFunctionalUnit()));
		deviceInfo.setFlatbed(String.valueOf(wiaDevice.getFlatbedFunctionalUnit()));
		deviceInfo.setCurrentUnit(String.valueOf(wiaDevice.getFunctionalUnit()));
		deviceInfo.setDuplexCapable(String.valueOf(wiaDevice.isDuplexSupported()));
		deviceInfo.setPageCount(String.valueOf(wiaDevice.getPgcount()));
		deviceInfo.setName(wiaDevice.toString());
		deviceInfo.setWiaDevice(wiaDevice);
		
		return deviceInfo;
		
	}

}
