/*
 * Contract the commands rely on: they register as receive handler through setCommnandHandler,
 * write request bytes via getOs, and push parsed results back, as CmdGetTime does with
 * setFlexTime.
 */
package com.zalvadex.commands;

import java.io.OutputStream;

public interface IHEDevice {
	
	public void sendChar(char ch);

	public void setCommnandHandler(IReceiveCommandHandler h);
	
	public void setAd(int ad);

	public int getAd();

	public void setGsrStr(String str);

	public int getGSR();
	
	public short getAdMode();
	
	public void setAdMode(short adMode);
	
	public void setFlexTime(int time, double receiveTime);

	public OutputStream getOs();
	
	public void flush();

	public double getTConst();
	
	public void setGsr(int gsr);
	
	public void setStartTime(long startTime);
	
	public int getVersion();

}
