package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import jssc.SerialPortException;

/**
 * Sends each written value as one byte through SerialConnection; only the low 8 bits of write's
 * int are kept.
 */
public class MyOutputStream extends OutputStream {

	private SerialConnection serialConnection;

	public MyOutputStream(SerialConnection serialConnection) {
		this.serialConnection = serialConnection;
	}

	@Override
	public void write(int ch) throws IOException {
		try {
			serialConnection.sendByte((byte) ch);
		} catch (SerialPortException e) {
			// Send failures are logged and rethrown as IOException, so callers' catch blocks see them.
			Log.logger.log(Level.WARNING,e.getMessage());
			throw new IOException(e);
		}
	}
}
