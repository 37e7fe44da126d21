package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import java.util.logging.Level;

import jssc.SerialPortException;

/**
 * The Class Port represents all icommunication to Serial port.
 */
public class Port implements IPort {

	/** The port owner. */
	private volatile SerialDevice portOwner = SerialDevice.EMPTY;

	/** The port status. */
	private volatile PortStatus portStatus = PortStatus.UNKNOW;

	/** The port id. */
	private String portId;

	/** The opt. */
	private OnePortTest opt;

	/** The os. */
	private int os;

	/** The serial connection. */
	private SerialConnection serialConnection = null;

	/** The parameters. */
	private SerialParameters parameters = new SerialParameters();
	
	private int version;

	/**
	 * Instantiates a new port.
	 * 
	 * @param portId
	 *          the port id
	 * @param os
	 *          the os
	 * @param lock
	 *          the lock
	 * @param testRequest
	 *          the test request
	 * @param testResponse
	 *          the test response
	 */
	public Port(String portId, int os, int lock, String testRequest,
			String testResponse, int version) {
		// Status and serialConnection are set before opt.start(), so the test thread sees both.
		this.portId = portId;
		this.setOs(os);
		this.version=version;
		opt = new OnePortTest(portId, this, lock, testRequest,
				testResponse, version);
		setPortStatus(PortStatus.PROCESSING);
		serialConnection = new SerialConnection(parameters, version);
		opt.start(); // test the port in the background
	}

	/**
	 * Instantiates a new port.
	 * 
	 * @param portId
	 *          the port id
	 * @param os
	 *          the os
	 */
	public Port(String portId, int os) {
		// No test thread here, so opt stays null and kill() must not be called on such a port;
		// version stays 0.
		this.portId = portId;
		this.setOs(os);

		serialConnection = new SerialConnection(parameters, version);
	}

	/* setter & getter region */

	public void setSearchInfo(String name) {
		Log.logger.log(Level.INFO,"name = " + name);
	}

	public void setPCMMConnected(boolean b) {
		Log.logger.log(Level.INFO,"b = " + b);
	}

	public void setSerialConnection(ISerialConnection sc) {
		Log.logger.log(Level.INFO,"oneSerialConnection = " + sc);
	}

	public void setPortFound(String portName) {
		// findSerialDevice polls for FOUNDED to choose the port it takes.
		setPortStatus(PortStatus.FOUNDED);
	}

	public void nPortDec() {
		// Returns the status to OPENED.
		setPortStatus(PortStatus.OPENED);
	}

	/**
	 * Gets the port id.
	 * 
	 * @return the port id
	 */
	public String getPortId() {
		return portId;
	}

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public synchronized PortStatus getStatus() {
		return getPortStatus();
	}

	/**
	 * Kill.
	 */
	public void kill() {
		// The flag is set before the interrupt, so the test, woken from its wait, sees it and does
		// not mark the port found.
		opt.setKilled(true);
		opt.interrupt();
	}

	/**
	 * Close.
	 */
	@Override
	public void close() {
		// The connection is closed from OPENED or FOUNDED; other statuses are left unchanged. The
		// owner is notified and reset to EMPTY on every call.
		if (getPortStatus() == PortStatus.OPENED || getPortStatus() == PortStatus.FOUNDED) {
			serialConnection.closeConnection();
			setPortStatus(PortStatus.CLOSED);
		}

		getPortOwner().closed();
		setPortOwner(SerialDevice.EMPTY);
	}

	/**
	 * Sets the os.
	 * 
	 * @param os
	 *          the new os
	 */
	public void setOs(int os) {
		this.os = os;
	}

	/**
	 * Gets the parameters.
	 * 
	 * @return the parameters
	 */
	public SerialParameters getParameters() {
		return parameters;
	}

	/**
	 * Gets the serial connection.
	 * 
	 * @return the serial connection
	 */
	public ISerialConnection getSerialConnection()
    {
		return serialConnection;
	}

	/**
	 * Open.
	 */
	public void open() {
		// OPENED on success, OPENERROR on failure; findSerialDevice stops polling ports in
		// OPENERROR.
		try {
			serialConnection.openConnection();
			setPortStatus(PortStatus.OPENED);
		} catch (SerialConnectionException e) {
			setPortStatus(PortStatus.OPENERROR);
			Log.logger.log(Level.WARNING,e.getMessage());
		}

	}

	/**
	 * Sets device <code>s</code> as the portOwner if the port has no owner,
	 * opens the port if it was closed and returns its ISerialConnection
	 * @param s SerialDevice device to connect to
	 * @return ISerialConnection if the port was taken by <code>s</code> or
	 * null otherwise
	 */
	@Override
	public ISerialConnection take(SerialDevice s) {
		// Only an unowned port can be taken. A CLOSED port is reopened first, and only FOUNDED or
		// OPENED is handed out; otherwise the result is null.
		if (getPortOwner() == SerialDevice.EMPTY && serialConnection != null) {
			if (getPortStatus() == PortStatus.CLOSED)
				open();
			if (getPortStatus() == PortStatus.FOUNDED
					|| getPortStatus() == PortStatus.OPENED) {
				setPortOwner(s);
				return serialConnection;
			}
		}
		return null;
	}

	/**
	 * Checks if port has a portOwner.
	 * 
	 * @return true if portOwner is assigned
	 */
	public boolean hasOwner() {
		// EMPTY is the no-owner marker and is compared by identity.
		return getPortOwner() != SerialDevice.EMPTY;
	}

	/**
	 * Gets the port status.
	 * 
	 * @return the port status
	 */
	public synchronized PortStatus getPortStatus() {
		return portStatus;
	}

	/**
	 * Sets the port status.
	 * 
	 * @param portStatus
	 *          the new port status
	 */
	public synchronized void setPortStatus(PortStatus portStatus) {
		this.portStatus = portStatus;
	}

	/**
	 * Gets the port owner.
	 * 
	 * @return the port owner
	 */
	public synchronized SerialDevice getPortOwner() {
		return portOwner;
	}

	/**
	 * Sets the port owner.
	 * 
	 * @param portOwner
	 *          the new port owner
	 */
	public synchronized void setPortOwner(SerialDevice portOwner) {
		this.portOwner = portOwner;
	}

	/**
	 * Send to port byte <code>b</code>
	 * 
	 * @param b
	 *          byte
	 * @throws SerialPortException
	 *           serial port exception
	 */
	public void sendByte(byte b) throws SerialPortException {
		serialConnection.sendByte(b);
	}

}
