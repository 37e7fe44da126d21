/*
 * Finds the module through ConnectionManager and wraps the connection in a Device that observes it
 * and passes each received buffer to the handler of the running command. It then runs three
 * commands in a fixed order, checking the times the device records and the messages caught from
 * the library's shared logger. The log handler and the open connection are both released in
 * finally, so a failing assertion neither leaves the handler on the static logger nor keeps the
 * port taken.
 */
package com.zalvadex.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

import com.zalvadex.common.tools.Log;
import com.zalvadex.serial.ConnectionManager;
import com.zalvadex.serial.ISerialConnection;

/** Runs the commands on the stand-in's module MOD-A1 (pulse counts 1234 and 7). */
public class CommandTest {

	/**
	 * The calling program's device: forwards the connection's received bytes to the command's
	 * handler and records the module's time.
	 */
	static class Device implements IHEDevice, Observer {
		final ISerialConnection sc;
		/**
		 * Read in update on whatever thread delivers the buffers; volatile makes a handler set or
		 * cleared by a command visible there.
		 */
		volatile IReceiveCommandHandler handler;
		/**
		 * Each entry holds the module time, then the receive time the command passed in.
		 */
		final List<double[]> flexTimes = new ArrayList<double[]>();

		Device(ISerialConnection sc) {
			this.sc = sc;
			// Registered at once, so buffers that arrive while no command is running reach update
			// and are dropped by its null check.
			sc.addSerialEventObserver(this);
		}

		@Override
		public void update(Observable o, Object buffer) {
			// The local copy keeps the null check and the call on the same handler if a command
			// clears it in between.
			IReceiveCommandHandler h = handler;
			if (h != null)
				h.handle(buffer);
		}

		@Override
		public void setCommnandHandler(IReceiveCommandHandler h) {
			handler = h;
		}

		@Override
		public synchronized void setFlexTime(int time, double receiveTime) {
			flexTimes.add(new double[] { time, receiveTime });
		}

		@Override
		public OutputStream getOs() {
			return sc.getOs();
		}

		public void sendChar(char ch) {}
		public void setAd(int ad) {}
		public int getAd() { return 0; }
		public void setGsrStr(String str) {}
		public int getGSR() { return 0; }
		public short getAdMode() { return 0; }
		public void setAdMode(short adMode) {}
		public void flush() {}
		public double getTConst() { return 0; }
		public void setGsr(int gsr) {}
		public void setStartTime(long startTime) {}
		public int getVersion() { return 2; }
	}

	/** Starts the command and waits until it is done. */
	static void run(Command command) throws InterruptedException {
		command.start();
		for (int i = 0; i < 100 && command.getStatus() != Command.Status.DONE; i++)
			Thread.sleep(10);
		// The loop allows about one second (100 × 10 ms). The extra 100 ms lets a late reply
		// settle before DONE is asserted.
		Thread.sleep(100);
		assertEquals(Command.Status.DONE, command.getStatus());
	}

	@Test
	public void commandsRunOnTheFoundModule() throws Exception {
		ISerialConnection sc = ConnectionManager.getInstance(ConnectionManager.LINUX)
				.findSerialDevice("PCMM", null, "MOD-A1", null, () -> {}, 2);
		Device device = new Device(sc);
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {}
			public void close() {}
		};
		Log.logger.addHandler(handler);
		try {
			CmdGetTime getTime = new CmdGetTime(device);
			run(getTime);
			// A finished CmdGetTime is expected to have cleared its handler on the device.
			assertNull(device.handler);
			assertEquals(1, device.flexTimes.size());
			assertTrue(device.flexTimes.get(0)[0] > 0);
			// Delta 0: setFlexTime must receive exactly the command's startReceiveTime.
			assertEquals(getTime.startReceiveTime, device.flexTimes.get(0)[1], 0);
			assertTrue(getTime.startReceiveTime > 0);

			run(new CmdGetPulseCount(device));
			run(new CmdGetPulseCountWrong(device));
			assertTrue(log.contains("pulseCounter = 1234 sentPulseCount = 0"));
			assertTrue(log.contains("pulseCounterWrong = 7 sentPulseCount = 0"));
		} finally {
			Log.logger.removeHandler(handler);
			sc.close();
		}
	}
}
