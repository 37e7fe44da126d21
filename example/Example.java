import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.zalvadex.commands.CmdGetPulseCount;
import com.zalvadex.commands.CmdGetPulseCountWrong;
import com.zalvadex.commands.CmdGetTime;
import com.zalvadex.commands.Command;
import com.zalvadex.commands.IHEDevice;
import com.zalvadex.commands.IReceiveCommandHandler;
import com.zalvadex.common.tools.Log;
import com.zalvadex.serial.ConnectionManager;
import com.zalvadex.serial.ISerialConnection;
import com.zalvadex.serial.ISerialConnection.ReceiveMode;
import com.zalvadex.serial.SerialDevice;

/**
 * A calling program: finds the module by the key and identification it is given, prints the
 * ports, reads the version and runs the commands.
 * Usage: java -cp CLASSPATH example/Example.java KEY IDENTIFICATION
 */
public class Example {

	/** Forwards the connection's received bytes to the running command and prints the time. */
	static class Device implements IHEDevice, Observer {
		final ISerialConnection sc;
		volatile IReceiveCommandHandler handler;

		Device(ISerialConnection sc) {
			this.sc = sc;
			sc.addSerialEventObserver(this);
		}

		public void update(Observable o, Object buffer) {
			IReceiveCommandHandler h = handler;
			if (h != null)
				h.handle(buffer);
		}

		public void setCommnandHandler(IReceiveCommandHandler h) { handler = h; }
		public void setFlexTime(int time, double receiveTime) { System.out.println("module time = " + time + " ms"); }
		public OutputStream getOs() { return sc.getOs(); }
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

	/** The port's owner: told when the port is closed. */
	static class Owner implements SerialDevice {
		public void closed() {
			System.out.println("connection closed");
		}
	}

	static void run(Command command) throws InterruptedException {
		command.start();
		for (int i = 0; i < 100 && command.getStatus() != Command.Status.DONE; i++)
			Thread.sleep(10);
	}

	public static void main(String[] args) throws Exception {
		// the library's log goes to stderr; the pulse counts, which the commands log, are printed
		Log.logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				if (record.getMessage().startsWith("pulseCounter"))
					System.out.println(record.getMessage());
			}
			public void flush() {}
			public void close() {}
		});
		ConnectionManager manager = ConnectionManager.getInstance(ConnectionManager.LINUX);
		ISerialConnection sc = manager.findSerialDevice(args[0], null, args[1], null, new Owner(), 2);
		if (sc == null) {
			System.out.println("No module found with key " + args[0]);
			return;
		}
		System.out.print(manager.portList());
		sc.startReceive(ReceiveMode.VERSION);
		sc.sendByte('i');
		while (sc.isWaitForData())
			Thread.sleep(10);
		System.out.println("version = " + sc.getVersion());

		Device device = new Device(sc);
		run(new CmdGetTime(device));
		run(new CmdGetPulseCount(device));
		run(new CmdGetPulseCountWrong(device));
		sc.close();
	}
}
