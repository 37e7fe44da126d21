/*
 * Requests the device time by writing 'g', parses the decimal reply, and at the first non-digit
 * byte hands the value and the inherited startReceiveTime to setFlexTime before marking DONE.
 */
package com.zalvadex.commands;

import com.zalvadex.common.tools.Log;

import java.io.IOException;
import java.util.logging.Level;

public class CmdGetTime extends Command {

	private int iter;
	private int time;

	public CmdGetTime(IHEDevice flex) {
		super(flex);
	}

	@Override
	public void start() {
		iter = 0;
		time = 0;
		flex.setCommnandHandler(this);
		try {
			flex.getOs().write('g');
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "cmdGetTime";
	}

	@Override
	public void handle(Object buffer) {
		for (byte b : (byte[]) buffer) {
			// iter rises twice per digit and once per other byte; past 20 it only logs warnings,
			// and parsing continues.
			iter++;
			if (iter > 20)
				Log.logger.log(Level.WARNING, "AD read error");
			if (b >= '0' && b <= '9') {
				time = time * 10 + b - '0';
				iter++;
				if (iter > 20)
					Log.logger.log(Level.WARNING, "TIME read error");
			} else {
				flex.setFlexTime(time, startReceiveTime);
				setStatus(Status.DONE);
				flex.setCommnandHandler(null);
				break;
			}
		}
	}

}
