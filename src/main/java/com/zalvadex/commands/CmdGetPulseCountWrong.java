/*
 * Writes 'E' to the device, then reads back a decimal count in the same way as the 'D' request:
 * digits build up until a non-digit byte ends it, the result is logged, and the command is marked
 * DONE.
 */
package com.zalvadex.commands;

import com.zalvadex.common.tools.Log;

import java.io.IOException;
import java.util.logging.Level;

public class CmdGetPulseCountWrong extends Command {

	private int pulseCount;

	public CmdGetPulseCountWrong(IHEDevice flex) {
		super(flex);
	}

	@Override
	public void start() {
		pulseCount = 0;
		flex.setCommnandHandler(this);
		try {
			flex.getOs().write('E');
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "cmdGetPulseCountWrong";
	}

	@Override
	public void handle(Object buffer) {
		for (byte b : (byte[]) buffer) {
			// a non-digit byte terminates the received number
			if (b < '0' || b > '9') {
				Log.logger.log(Level.INFO, "pulseCounterWrong = " + pulseCount
								+ " sentPulseCount = " + CmdSetTime.pulseCounter);
				setStatus(Status.DONE);
				// Unregistering stops further buffers reaching this command, and the break drops
				// any bytes after the terminator in this one.
				flex.setCommnandHandler(null);
				break;
			}
			pulseCount = pulseCount * 10 + b - '0';
		}
	}
}
