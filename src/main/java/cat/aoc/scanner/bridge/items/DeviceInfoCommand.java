/*
 * Builds the requestDeviceInfo command for a client. The constructors store a result and an
 * optional message, and the device list is stored under deviceInfo and read back with a cast.
 */
package cat.aoc.scanner.bridge.items;

import cat.aoc.scanner.bridge.wrapper.DeviceInfo;

import java.util.List;

public class DeviceInfoCommand extends Command {
	
	private static final long serialVersionUID = 6397317650987397560L;
	
	public DeviceInfoCommand(String clientId, String result) {
		super(clientId, "requestDeviceInfo");
		put("result", result);
	}
	
	public DeviceInfoCommand(String clientId, String result, String message) {
		super(clientId, "requestDeviceInfo");
		put("result", result);
		put("message", message);
	}
	
	public void setDeviceInfo(List<DeviceInfo> deviceInfo) {
		put("deviceInfo", deviceInfo);
	}
	
	public List<DeviceInfo> getDeviceInfo() {
		return (List<DeviceInfo>)get("deviceInfo");
	}

}
