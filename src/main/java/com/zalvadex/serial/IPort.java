package com.zalvadex.serial;

/** A serial port that a device can take. */
public interface IPort {

	/**
	 * Closes the port and tells its owner.
	 */
	void close();

	/**
	 * Takes the port for device <code>s</code>.
	 * 
	 * @param s the device
	 * @return the port's connection, or null if it cannot be taken
	 */
	ISerialConnection take(SerialDevice s);
}
