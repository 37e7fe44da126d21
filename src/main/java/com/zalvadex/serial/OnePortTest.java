/*
 * Probes one serial port on its own thread: run opens it through its Port, sends 'L', an unlock
 * command with the lock and the test request, then polls a flag that update sets while matching
 * incoming bytes against the expected response. On a match, unless killed, the Port becomes
 * FOUNDED; otherwise the port is closed.
 */
package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import jssc.SerialPortException;

/** Test one port. */
public class OnePortTest extends Thread implements Observer {

	private String portId;
	private boolean killed = false;
	private final Port port;
	private int lock;
	private String testRequest;
	private String testResponse;
	private byte[] expectedBytes;
	private int respIndex;
	/**
	 * Set by update on the notifying thread and read by run, hence volatile.
	 */
	private volatile boolean testResponseReceived = false;
	private int version;

	private synchronized void setPortId(String portId) {
		this.portId = portId;
	}

	synchronized String getPortId() {
		return portId;
	}

	public synchronized boolean isKilled() {
		return killed;
	}

	public synchronized void setKilled(boolean killed) {
		this.killed = killed;
	}

	public OnePortTest(String portId, Port port, int lock,
			String testRequest, String testResponse, int version) {
		this.port = port;
		this.lock = lock;
		this.testRequest = testRequest;
		this.testResponse = testResponse;
		this.version = version;
		setPortId(portId);
	}

	@Override
	public void run() {
		Log.logger.log(Level.INFO, getPortId()+",");
		// ====================================
		// connect and test
		// ====================================
		port.getParameters().setPortName(getPortId());

		port.open(); /* need test of opened port */
		port.setSearchInfo(getPortId());

		if (testResponse != null) {
			// A null response leaves an empty array, which update can never complete, so such a
			// probe always ends as not found.
			expectedBytes = testResponse.getBytes();
		} else {
			expectedBytes = new byte[0];
		}
		respIndex = 0;

		try {
			Log.logger.log(Level.INFO,"icom status = "+port.getPortStatus().name() );
			// Port.open sets OPENERROR on failure, so the thread simply ends with the Port in that
			// status.
			if (port.getPortStatus() != PortStatus.OPENED)
				return;
			port.sendByte((byte) 'L');

			port.getSerialConnection()
					.addSerialEventObserver(this);

			if (version == 1) {
				port.sendByte((byte) 'l');
				Log.logger.log(Level.INFO,
						"request: l" + lock + "6" + testRequest);
			} else {
				port.sendByte((byte) 'u');
				Log.logger.log(Level.INFO, "request: u"
						+ (char) (0xff & (lock >> 24))
						+ (char) (0xff & (lock >> 16))
						+ (char) (0xff & (lock >> 8))
						+ (char) (0xff & lock) + "6" + testRequest);
			}
			// The lock is sent high byte first, so 0x01020304 goes out as 1, 2, 3, 4; version
			// changes only the command letter and the log.
			port.sendByte((byte) (lock >> 24));
			port.sendByte((byte) (lock >> 16));
			port.sendByte((byte) (lock >> 8));
			port.sendByte((byte) (lock));
			port.sendByte((byte) '6');
			if (testRequest != null) {
				for (byte b : testRequest.getBytes()) {
					port.sendByte(b);
				}
			} else {
				port.sendByte((byte) 'i');
			}

			// waiting up to 300 sleeps of 1 ms for the response
			int timeout = ISerialConnection.RCV_TIMEOUT;
			// Polls every millisecond for up to RCV_TIMEOUT (300) rounds; an interrupt ends the
			// wait early.
			while (!testResponseReceived && timeout-- > 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}

		
			this.port.getSerialConnection()
					.removeSerialEventObserver(this);

			// After an exhausted wait timeout is -1, so the port counts as not found even if the
			// flag turned true just after the last check.
			if (timeout < 0 || !testResponseReceived) {
				Log.logger.log(Level.INFO,getPortId() + " PCMM not found");
				port.close();
			} else {
				Log.logger.log(Level.INFO,getPortId() + " PCMM found");
				// kill sets this flag, so a port matched after the search gave up stays OPENED
				// instead of FOUNDED.
				if (!isKilled()) {
					port.setPCMMConnected(true);
					port.sendByte((byte) '6');
					port.setPortFound(getPortId()); 
					Log.logger.log(Level.INFO, "Modul PCMM pripojen na " + getPortId());
				} else {
					Log.logger.log(Level.INFO,"interupted! "+getPortId());
				}
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
			Log.logger.log(Level.INFO,"er1");
			port.getSerialConnection().removeSerialEventObserver(this);
			port.close();
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		byte[] bb = (byte[]) arg;
		for (byte b : bb) {
			Log.logger.log(Level.INFO,"port: " + port.getParameters().getPortName() + ", read = "
					+ (char) b);
			// Bytes must match consecutively; a mismatch resets to 0 without retrying that byte,
			// so for "aab" the input "aaab" never matches.
			if (respIndex < expectedBytes.length && expectedBytes[respIndex] == b) {
				respIndex++;
				if (respIndex >= expectedBytes.length) {
					testResponseReceived = true;
				}
			} else {
				respIndex = 0;
				Log.logger.log(Level.INFO,"unexpected:"+(char) b);
			}
		}
	}
}
