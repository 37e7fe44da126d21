package com.zalvadex.serial;

import java.io.OutputStream;
import java.util.Observer;

import jssc.SerialPortException;

/**
 * The Interface <code>ISerialConnection</code> defines the communication with
 * the IComm devices.
 */
public interface ISerialConnection {
	
	/**
	 * An interface field, so it is implicitly public static final and shared by every
	 * implementation.
	 */
	public final int RCV_TIMEOUT = 300;
	
	/**
	 * Checks if is wait for data.
	 * 
	 * @return true, if is wait for data
	 */
	boolean isWaitForData();

	/**
	 * Checks if is receive error.
	 * 
	 * @return true, if is receive error
	 */
	boolean isReceiveError();

	/**
	 * Start receive.
	 * 
	 * @param mode
	 *          the kind of reply to wait for
	 */
	void startReceive(ReceiveMode mode);
	
	/**
	 * Companion of startReceive; the value is one of the ReceiveMode constants.
	 */
	ReceiveMode getReceiveMode();
	
	/**
	 * Gets the time.
	 * 
	 * @return the time
	 */
	long getTime();
	
	/**
	 * Checks if is unlocked.
	 * 
	 * @return true, if is unlocked
	 */
	boolean isUnlocked();
	
	/**
	 * Gets the n free.
	 * 
	 * @return the n free
	 */
	int getNFree();
	
	/**
	 * Checks if is open.
	 * 
	 * @return true, if is open
	 */
	boolean isOpen();
	
	/**
	 * Sets the connection parameters.
	 * 
	 * @throws SerialConnectionException
	 *           the serial connection exception
	 */
	void setConnectionParameters() throws SerialConnectionException;

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	String getVersion();

	/**
	 * Gets the receivet time ms.
	 * 
	 * @return the receivet time ms
	 */
	long getReceivetTimeMS();

	/**
	 * Adds the serial event observer.
	 * 
	 * @param o
	 *          the observer
	 */
	void addSerialEventObserver(Observer o);

	/**
	 * Removes the serial event observer.
	 * 
	 * @param o
	 *          the observer
	 */
	void removeSerialEventObserver(Observer o);

	/**
	 * Close.
	 */
	void close();

	/**
	 * Gets the version int.
	 * 
	 * @return the version int
	 */
	int getVersionInt();

	/**
	 * Send byte.
	 * 
	 * @param b
	 *          the b
	 * @throws SerialPortException
	 *           the serial port exception
	 */
	void sendByte(byte b) throws SerialPortException;

	/**
	 * Send byte.
	 * 
	 * @param ch
	 *          the ch
	 * @throws SerialPortException
	 *           the serial port exception
	 */
	void sendByte(char ch) throws SerialPortException;
	
	/**
	 * Gets the OutputStream.
	 * 
	 * @return os
	 * 					OutputStream
	 */
	OutputStream getOs();
	
	/**
	 * The Enum ReceiveMode.
	 */
	public enum ReceiveMode {
		/**
		 * Reply kinds accepted by startReceive. The trailing semicolon is an empty member
		 * declaration with no effect.
		 */
		UNLOCK, YESNO, TIME, VERSION
	};

}
