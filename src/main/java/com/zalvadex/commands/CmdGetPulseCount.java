/*
 * Asks the device for a pulse count by writing 'D', then parses the decimal reply, possibly spread
 * over several buffers, until a non-digit byte ends it and the command is marked DONE.
 */
package com.zalvadex.commands;

import com.zalvadex.common.tools.Log;

import java.io.IOException;
import java.util.logging.Level;

public class CmdGetPulseCount extends Command {
	private int pulseCount;

	public CmdGetPulseCount(IHEDevice flex) {
		super(flex);
	}

	@Override
	public void start() {
		pulseCount = 0;
		flex.setCommnandHandler(this);
		try {
			flex.getOs().write('D');
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "cmdGetPulseCount";
	}

	@Override
	public void handle(Object buffer) {
		for (byte b : (byte[]) buffer) {
			// a non-digit byte terminates the received number
			if (b < '0' || b > '9') {
				Log.logger.log(Level.INFO, "pulseCounter = " + pulseCount
								+ " sentPulseCount = " + CmdSetTime.pulseCounter);
				setStatus(Status.DONE);
				flex.setCommnandHandler(null);
				break;
			}
			// Digits build up across calls: bytes '4','2','\r' give 4, then 42, then stop.
			pulseCount = pulseCount * 10 + b - '0';

		}
	}

}
