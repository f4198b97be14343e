package cat.aoc.scanner.bridge.service;

import eu.gnome.morena.Device;
import eu.gnome.morena.Manager;

public interface IScanService {
	
	/***
	 * Executa l'escaneig d'un document.
	 * 
	 * @param deviceName Nom del dispositiu que farà l'escaneig
	 * @param resolution Resolució d'escaneig a utilitzar
	 * @param format Format d'escaneig (A4 o A3)
	 * @param clientId Client ID de la comanda per poder vincular la resposta
	 * 
	 * @throws Exception Excepció en cas que no s'hagi parametritzat correctament l'escaneig.
	 */
	void scanDocument(String deviceName, Long resolution, String format, String clientId) throws Exception;
	
	/**
	 * Selecció del dispositiu que es fara servir per l'escaneig.
	 * 
	 * @param manager Gestor de {@link Device}s de Morena
	 * @return Retorna el {@link Device} utilitzat per a l'escaneig.
	 */
	Device selectDevice(Manager manager);

	/**
	 * Atura un escaneig en curs.
	 */
	public void stopScanDocument();

}
