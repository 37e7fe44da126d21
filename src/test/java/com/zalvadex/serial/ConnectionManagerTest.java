/*
 * Tests ConnectionManager and SerialConnection against two ports, A and B, covering the port list,
 * finding a module by key and identification, the status lines of portList, opening by parameters,
 * parsing replies in each receive mode, typed keys and raw observers. Owner acts as both search
 * dialog and port owner and records what the library reports to it. receive carries the common
 * pattern: choose the mode, send, then poll until the wait ends and check that no error was
 * flagged. Tests that find a module close it in finally, so the port is free for the next search.
 */
package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Observer;

import org.junit.Test;

import com.zalvadex.serial.ISerialConnection.ReceiveMode;

/**
 * Runs the library against the stand-in's two modules (stubs/serial-env): /dev/ttyUSB90 with key
 * PCMM answers MOD-A1, /dev/ttyUSB91 with key FLEX answers MOD-B2.
 */
public class ConnectionManagerTest {

	/**
	 * A and B are the only ports getSerialPortList is expected to return, in this order.
	 */
	static final String A = "/dev/ttyUSB90";
	static final String B = "/dev/ttyUSB91";

	private final ConnectionManager manager = ConnectionManager.getInstance(ConnectionManager.LINUX);

	/** The calling program's search dialog and port owner. */
	static class Owner implements ISerialControl, SerialDevice {
		String text;
		/**
		 * Boolean rather than boolean, so null shows that changePCMMState was never called.
		 */
		Boolean connected;
		boolean closed;

		@Override
		public void setText(String text) {
			this.text = text;
		}

		@Override
		public void changePCMMState(boolean connected) {
			this.connected = connected;
		}

		@Override
		public void closed() {
			closed = true;
		}
	}

	/** Something sent to the module. */
	interface Request {
		void send() throws Exception;
	}

	private SerialConnection findA() {
		Owner owner = new Owner();
		// The cast exposes the parse results the tests read. The same Owner serves as dialog and
		// as owner.
		return (SerialConnection) manager.findSerialDevice("PCMM", null, "MOD-A1", owner, owner, 2);
	}

	/** Starts receiving, sends the request and waits for the reply. */
	static void receive(SerialConnection sc, ReceiveMode mode, Request request) throws Exception {
		// The mode is set before sending, so the reply is parsed in that mode.
		sc.startReceive(mode);
		request.send();
		while (sc.isWaitForData())
			Thread.sleep(10);
		assertFalse(sc.isReceiveError());
	}

	@Test
	public void listsTheStandInPortsAndNoneOfTheMachine() {
		// Collections.list turns the enumeration into a list, so both the order and the exact
		// contents are compared.
		assertEquals(Arrays.asList(A, B), Collections.list(manager.getSerialPortList()));
	}

	@Test
	public void findsTheModuleOfTheKeyReportsItAndFindsItAgainAfterClose() {
		Owner owner = new Owner();
		ISerialConnection sc = manager.findSerialDevice("PCMM", null, "MOD-A1", owner, owner, 2);
		assertTrue(sc.isOpen());
		assertTrue(owner.text.startsWith("SearchingDevice."));
		String list = manager.portList();
		// Each portList line reads "path - status - owner class", for example A + " - FOUNDED - "
		// + Owner's class name + "\n"; a port without an owner shows "unknown".
		assertTrue(list, list.contains(A + " - FOUNDED - " + Owner.class.getName() + "\n"));
		assertTrue(list, list.contains(B + " - CLOSED - unknown\n"));

		sc.close();
		// close tells the owner and returns the port to CLOSED with no owner.
		assertTrue(owner.closed);
		assertFalse(sc.isOpen());
		assertTrue(manager.portList().contains(A + " - CLOSED - unknown\n"));

		// protocol version 1, by the int key of "FLEX"
		sc = manager.findSerialDevice(0x464C4558, null, "MOD-B2", owner, owner, 1);
		assertTrue(manager.portList().contains(B + " - FOUNDED - "));
		sc.close();
		// After B is closed, A can be found again with the string key.
		sc = manager.findSerialDevice("PCMM", null, "MOD-A1", owner, owner, 2);
		assertTrue(sc.isOpen());
		sc.close();
	}

	@Test
	public void findsNothingWithAWrongKey() {
		Owner owner = new Owner();
		assertNull(manager.findSerialDevice("XXXX", null, "MOD-A1", owner, owner, 2));
		// A search that finds nothing reports the module as not connected.
		assertEquals(Boolean.FALSE, owner.connected);
	}

	@Test
	public void opensAStandInPortButNotAMissingOne() {
		SerialParameters parameters = new SerialParameters();
		parameters.setPortName(B);
		// getSerialConnection only builds the connection; open reports success and returns false
		// for a port that does not exist.
		SerialConnection sc = manager.getSerialConnection(parameters, 2);
		assertTrue(manager.open(sc));
		assertTrue(sc.isOpen());
		sc.closeConnection();

		parameters.setPortName("/dev/ttyUSB99");
		sc = manager.getSerialConnection(parameters, 2);
		assertFalse(manager.open(sc));
		assertFalse(sc.isOpen());
	}

	@Test
	public void parsesTheRepliesOnTheFoundConnection() throws Exception {
		SerialConnection sc = findA();
		try {
			receive(sc, ReceiveMode.VERSION, () -> sc.sendByte('i'));
			assertEquals("MOD-A1", sc.getVersion());
			// The time from send to parsed reply stays under one second.
			assertTrue(sc.getReceivetTimeMS() < 1000);
			receive(sc, ReceiveMode.TIME, () -> sc.sendByte('g'));
			long time = sc.getTime();
			receive(sc, ReceiveMode.TIME, () -> sc.sendByte('g'));
			// Two successive time replies must not go backwards.
			assertTrue(time + " then " + sc.getTime(), time > 0 && sc.getTime() >= time);
			Request key = () -> {
				for (byte b : "uPCMM".getBytes())
					sc.sendByte(b);
			};
			// The same five bytes are sent first in UNLOCK mode, then in YESNO mode.
			receive(sc, ReceiveMode.UNLOCK, key);
			assertTrue(sc.isUnlocked());
			receive(sc, ReceiveMode.YESNO, key);
			assertTrue(sc.isYes());
			// 'l' followed by four zero bytes gets a "no", and the next request gets no reply.
			receive(sc, ReceiveMode.YESNO, () -> sc.getOs().write(new byte[] { 'l', 0, 0, 0, 0 }));
			assertFalse(sc.isYes());
			// locked by the wrong key, the module answers nothing
			sc.startReceive(ReceiveMode.VERSION);
			sc.sendByte('i');
			// The slower poll matches a wait that ends without data, which sets the receive error.
			while (sc.isWaitForData())
				Thread.sleep(100);
			assertTrue(sc.isReceiveError());
		} finally {
			sc.close();
		}
	}

	@Test
	public void typedKeysReachTheModule() throws Exception {
		SerialConnection sc = findA();
		try {
			KeyEvent typed = new KeyEvent(new Canvas(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'i');
			// keyTyped writes the typed character to the connection's stream, just as
			// sendByte('i') does.
			receive(sc, ReceiveMode.VERSION, () -> sc.new KeyHandler(sc.getOs()).keyTyped(typed));
			assertEquals("MOD-A1", sc.getVersion());
		} finally {
			sc.close();
		}
	}

	@Test
	public void observersGetTheRawRepliesAndParsingResumesAfterThem() throws Exception {
		SerialConnection sc = findA();
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			Observer observer = (o, bytes) -> raw.writeBytes((byte[]) bytes);
			sc.addSerialEventObserver(observer);
			sc.startReceive(ReceiveMode.VERSION);
			sc.sendByte('i');
			// A fixed wait: while an observer is attached it gets the raw reply, newline included,
			// and the wait for data stays set.
			Thread.sleep(500);
			assertEquals("MOD-A1\n", raw.toString());
			assertTrue(sc.isWaitForData());

			// Once the observer is removed, the same request is parsed again.
			sc.removeSerialEventObserver(observer);
			receive(sc, ReceiveMode.VERSION, () -> sc.sendByte('i'));
			assertEquals("MOD-A1", sc.getVersion());
		} finally {
			sc.close();
		}
	}
}
