package com.zalvadex.commands;

import com.zalvadex.common.tools.Log;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Requests the pulse count with 'D' and reads the reply as a decimal number ended by the first
 * non-digit byte.
 */
public class CmdGetPulseCount extends Command {
	private int iter;
	private int time;

	public CmdGetPulseCount(IHEDevice flex) {
		super(flex);
	}

	@Override
	public void start() {
		iter = 0;
		time = 0;
		// Registered before the request is written, so reply bytes reach this handler.
		flex.setCommnandHandler((IReceiveCommandHandler) this);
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
		for (byte i : (byte[]) buffer) {
			iter++;
			if (iter > 20) {
			}
			// a non-digit byte terminates the received number
			if (i < '0' || i > '9') {
				Log.logger.log(Level.INFO, "pulseCounter = " + time
								+ " sentPulseCount = " + CmdSetTime.pulseCounter);
				setStatus(Status.DONE);
				flex.setCommnandHandler(null);
				break;
			}
			// Digits accumulate left to right; "42" gives 4*10+2 = 42.
			time = time * 10 + i - '0';
			iter++;
			if (iter > 20) {
			}

		}
	}

}
