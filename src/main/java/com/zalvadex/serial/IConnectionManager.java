package com.zalvadex.serial;

/**
 * The Interface IConnectionManager.
 */
public interface IConnectionManager {
	
	/**
	 * Gets the o s.
	 * 
	 * @return the o s
	 */
	int getOs();

	/**
	 * Sets the search info.
	 * 
	 * @param name the new search info
	 */
	void setSearchInfo(String name);

	/**
	 * Sets the pCMM connected.
	 * 
	 * @param b the new pCMM connected
	 */
	void setPCMMConnected(boolean b);

	/**
	 * Sets the serial connection.
	 * 
	 * @param sc the new serial connection
	 */
	void setSerialConnection(ISerialConnection sc);

	/**
	 * Sets the port found.
	 * 
	 * @param portName the new port found
	 */
	void setPortFound(String portName);

	/**
	 * N port dec.
	 */
	void nPortDec();

	/**
	 * Gets the parameters.
	 * 
	 * @return the parameters
	 */
	SerialParameters getParameters();

	/**
	 * Gets the serial connection.
	 * 
	 * @return the serial connection
	 */
	ISerialConnection getSerialConnection();

	/**
	 * Close.
	 */
	void close();

	/**
	 * Open.
	 */
	void open();

	/**
	 * Gets the port status.
	 * 
	 * @return the port status
	 */
	PortStatus getPortStatus();

}
