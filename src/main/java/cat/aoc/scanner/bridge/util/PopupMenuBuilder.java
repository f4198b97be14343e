/*
 * Builds the tray popup from the current device list. It holds a bold header naming the selected
 * device and unit, then each device's name followed by one entry per unit it reports, and finally
 * an exit entry. Choosing a unit writes it into that device's DeviceInfo and makes it the
 * selection in ManagerWrapper, which ScanServiceImpl reads when a scan starts. The menu is a
 * snapshot, so devices found later appear only after build is called again.
 */
package cat.aoc.scanner.bridge.util;

import cat.aoc.scanner.bridge.wrapper.DeviceInfo;
import cat.aoc.scanner.bridge.wrapper.ManagerWrapper;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

/***
 * Helper per crear un popup amb l'estat de la conexió amb els dispositius.
 * 
 * Proporciona una forma senzilla de seleccionar el dispositiu de lectura.
 */
public class PopupMenuBuilder {
	
	public static PopupMenu build() {		
		 final PopupMenu popup = new PopupMenu();
		 
		 // Mostrem el dispositiu que hi ha en ús
		 final MenuItem current = new MenuItem("Cap dispositiu");
		 // Comprovar si hi ha un dispositiu en ús
		 if (ManagerWrapper.getCurrentlyInUse() != null) {				 
			 final DeviceInfo deviceInfo = ManagerWrapper.getCurrentlyInUse();
			 final String curr = deviceInfo.getCurrentUnit();
			 // Any current unit other than the feeder, including null, is labelled as the flatbed.
			 final String unit = (curr != null && curr.equals(deviceInfo.getFeeder())) ? StringConstants.FEEDER_LITERAL : StringConstants.FLATBED_LITERAL;
			 
			 current.setLabel(deviceInfo.getName() + " - " + unit);
		 }
		 
		 current.setFont(new Font("Console", Font.BOLD, 13));
		 popup.add(current);
		 popup.addSeparator();
		 
         
         final List<DeviceInfo> dispositius = ManagerWrapper.getDeviceList();
         // The device name item has no listener, so only the unit entries under it change the
         // selection.
         for (final DeviceInfo infoDispositiu : dispositius) {
        	 final MenuItem nouDispositiu = new MenuItem(infoDispositiu.getName());
        	 nouDispositiu.setFont(new Font("Console", Font.BOLD, 11));
        	 popup.add(nouDispositiu);
        	 
        	 // Converter stores a unit number of -1 as the string "-1", and such units get no
        	 // entry.
        	 if (!"-1".equals(infoDispositiu.getFeeder())) {     
        		 
        		 final MenuItem alimentador = new MenuItem("     " + StringConstants.FEEDER_LITERAL);
        		 
        		 final ActionListener dispositiuActionListener = new ActionListener() {
                     public void actionPerformed(final ActionEvent e) {
                    	 
                    	 // The unit is written into the shared DeviceInfo before it is selected,
                    	 // since the scan thread parses getCurrentUnit to choose the unit. The
                    	 // header item captured from build is relabelled in place.
                    	 infoDispositiu.setCurrentUnit(infoDispositiu.getFeeder());
                    	 ManagerWrapper.setCurrentlyInUse(infoDispositiu);                    	 
                    	 current.setLabel(infoDispositiu.getName() + " - " + StringConstants.FEEDER_LITERAL);

                         System.out.println
                             ("Establert el dispositiu '"+infoDispositiu.getName()+"' [" + StringConstants.FEEDER_LITERAL + "] com a dispositiu d'escaneig actiu");
                     }
                 };
                 
                 alimentador.addActionListener(dispositiuActionListener);
                 popup.add(alimentador);
        	 }
             
        	 if (!"-1".equals(infoDispositiu.getFlatbed())) {
        		 final MenuItem flatbed = new MenuItem("     " + StringConstants.FLATBED_LITERAL);
                 final ActionListener dispositiuActionListener = new ActionListener() {
                     public void actionPerformed(final ActionEvent e) {
                    	 
                    	 // Same as the feeder choice, but with the flatbed unit number and label.
                    	 infoDispositiu.setCurrentUnit(infoDispositiu.getFlatbed());
                    	 ManagerWrapper.setCurrentlyInUse(infoDispositiu);
                    	
                    	 current.setLabel(infoDispositiu.getName() +" - " + StringConstants.FLATBED_LITERAL);
                    	 
                         System.out.println
                             ("Establert el dispositiu '"+infoDispositiu.getName()+"' ["+ StringConstants.FLATBED_LITERAL + "] com a dispositiu d'escaneig actiu");
                     }
                 };
                 flatbed.addActionListener(dispositiuActionListener);
                 popup.add(flatbed);
        	 }
        	 //Separador de dispositius
        	 popup.addSeparator();
         }
         
         // Opció per tancar la aplicació
         final ActionListener exitActionListener = new ActionListener() {
             public void actionPerformed(final ActionEvent event) {
                 // The manager is released before System.exit ends the process.
                 ManagerWrapper.free();
                 System.exit(0);
             }
         };
         
         final MenuItem exitItem = new MenuItem("Aturar el mòdul de connexió amb el scanner");
         exitItem.addActionListener(exitActionListener);
         popup.add(exitItem);
         
        return popup;
	}

}
