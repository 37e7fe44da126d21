package com.zalvadex.commands;

import com.zalvadex.common.tools.Log;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Same reply parsing as CmdGetPulseCount, but requested with 'E' and logged as pulseCounterWrong.
 */
public class CmdGetPulseCountWrong extends Command {

	private int iter;
	private int time;

	public CmdGetPulseCountWrong(IHEDevice flex) {
		super(flex);
	}

	@Override
	public void start() {
		iter = 0;
		time = 0;
		// Registered before 'E' is written, so reply bytes reach this handler.
		flex.setCommnandHandler((IReceiveCommandHandler) this);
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
		for (byte i : (byte[]) buffer) {
			iter++;
			if (iter > 20) {
			}
			// a non-digit byte terminates the received number
			if (i < '0' || i > '9') {
				Log.logger.log(Level.INFO, "pulseCounterWrong = " + time
								+ " sentPulseCount = " + CmdSetTime.pulseCounter);
				setStatus(Status.DONE);
				flex.setCommnandHandler(null);
				break;
			}
			// Digits accumulate left to right; "307" gives 307.
			time = time * 10 + i - '0';
			iter++;
			if (iter > 20) {
			}
		}
	}
}
