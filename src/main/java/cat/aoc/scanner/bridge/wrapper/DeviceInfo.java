/*
 * Plain data holder that describes one scanning device to the rest of the application, with every
 * property kept as text and an optional handle to the live WIA device object. The application
 * reads and writes it only through its getters and setters, and it has no other logic.
 */
package cat.aoc.scanner.bridge.wrapper;

import eu.gnome.morena.wia.WIADevice;

/**
 * Wrapper del Device que s'ha utilitzar a tota la aplicació
 *
 */
public class DeviceInfo {
    
    /**
     * Unique identifier of the device; ManagerWrapper uses it as the key of its by-UID map.
     */
    private String UID;
    private String feeder;
    private String flatbed;
    private String currentUnit;
    private String duplexCapable;
    private String pageCount;
    /**
     * Display name; ManagerWrapper also keys a map on it and compares names to keep the selected
     * device across reconnects.
     */
    private String name;
    /**
     * Live device handle; being transient, Java serialization leaves it out, so a deserialized
     * copy has it null.
     */
    private transient WIADevice wiaDevice;
    
    
    public String getUID() {
        return UID;
    }
    
    public void setUID(String uID) {
        UID = uID;
    }
    
    public String getFeeder() {
        return feeder;
    }
    
    public void setFeeder(String feeder) {
        this.feeder = feeder;
    }
    
    public String getFlatbed() {
        return flatbed;
    }
    
    public void setFlatbed(String flatbed) {
        this.flatbed = flatbed;
    }
    
    public String getCurrentUnit() {
        return currentUnit;
    }
    
    public void setCurrentUnit(String currentUnit) {
        this.currentUnit = currentUnit;
    }
    
    public String getDuplexCapable() {
        return duplexCapable;
    }
    
    public void setDuplexCapable(String duplexCapable) {
        this.duplexCapable = duplexCapable;
    }
    
    public String getPageCount() {
        return pageCount;
    }
    
    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public WIADevice getWiaDevice() {
        return wiaDevice;
    }

    public void setWiaDevice(WIADevice wiaDevice) {
        this.wiaDevice = wiaDevice;
    }
    
    
}
