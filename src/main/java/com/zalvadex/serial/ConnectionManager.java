package com.zalvadex.serial;

import com.zalvadex.common.tools.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import jssc.SerialPortList;

/** The Class ConnectionManager. */
public class ConnectionManager {

	/** The instance. */
	private static ConnectionManager instance = null;

	/** The ports. */
	Map<String, Port> ports = new HashMap<String, Port>();

	/** The Constant LINUX. */
	public final static int LINUX = 0;

	/** The Constant WINDOWS. */
	public final static int WINDOWS = 1;

	/** The os. */
	private int os;

	/** The n dots. */
	private int nDots = 0;

	/** The is lock. */
	private boolean isLock = false;

	/** The port founds. */
	private static Map<String, String> portFounds = new HashMap<String, String>();

	/**
	 * Gets the single instance of ConnectionManager.
	 * 
	 * @param os
	 *            System OS number
	 * @return single instance of ConnectionManager
	 */
	public static ConnectionManager getInstance(int os) {
		// The os from the first call is kept; later calls return the same instance whatever os
		// they pass.
		if (instance == null)
			instance = new ConnectionManager(os);
		return instance;
	}

	/**
	 * Gets the single instance of ConnectionManager.
	 * 
	 * @return single instance of ConnectionManager
	 */
	public static ConnectionManager getInstance() {
		// Defaults to WINDOWS only when no instance exists yet.
		if (instance == null)
			instance = new ConnectionManager(WINDOWS);
		return instance;
	}

	private ConnectionManager(int os) { this.os = os; }

	/**
	 * Unknown names are ignored.
	 */
	public void close(String name) {
		Port p = ports.get(name);
		if (p != null) {
			p.close();
		}
	}
	
	/**
	 * One line per port as "id - status - owner class", with "unknown" when there is no owner.
	 */
	public String portList() {
		StringBuffer sb = new StringBuffer();
		if(ports==null){
			Log.logger.log(Level.WARNING,"ports == null");
			return "ports == null";
		}
		for(Port p : ports.values()){
			if(p==null){
				Log.logger.log(Level.WARNING,"port == null");
				continue;
			}
			SerialDevice st = p.getPortOwner();
			String o = "unknown";
			if(st!=null && st!=SerialDevice.EMPTY){
				o = st.getClass().getName();
			}
			sb.append(p.getPortId()+" - "+p.getStatus().name()+" - "+o);
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Tries to find commanded <code>lockName</code>, <code>testRequest</code>, <code>
	 * testResponse</code> as parameters for device <code>device</code>
	 * @param lockName unlocked parameter
	 * @param testRequest question when parameters are correct
	 * @param testResponse correct responce for question
	 * @param pcMMGUISearch GUI dialog for searching
	 * @param device wanted device
	 * @param version - 1 if version 1 of COM protocol was commanded, 2 for version 2 of COM protokol
	 * @return ISerialConnection object if properly parameters were found and null otherwise, 
	 */
	public ISerialConnection findSerialDevice(String lockName,
			String testRequest, String testResponse,
			ISerialControl pcMMGUISearch, SerialDevice device, int version) {
	  return findSerialDevice(lock2int(lockName), testRequest, testResponse, pcMMGUISearch, device, version);	
	}

	/**
	 * Transforms the bytes of <code>lockName</code> to an int value which is returned
	 * @param lockName string converted to an int
	 * @return int containing unlocked password
	 */
  private int lock2int(String lockName) {
    // Packs bytes high first: "AB" gives 65*256+66 = 16706. In longer strings only the last four
    // bytes remain in the int.
    int lock=0;
		byte[] bb = lockName.getBytes();
		for (int i = 0; i < bb.length; i++) {
			lock = lock * 256 + bb[i];
		}
    return lock;
  	
  }
  	  
  /**
   * Tries to find commanded <code>lockName</code>, <code>testRequest</code>, <code>
   * testResponse</code> as parameters for device <code>device</code>
   * @param lockName unlocked parameter
   * @param testRequest question when parameters are correct
   * @param testResponse correct responce for question
   * @param pcMMGUISearch GUI dialog for searching
   * @param device wanted device
   * @param version - 1 if version 1 of COM protocol was commanded, 2 for version 2 of COM protokol
   * @return ISerialConnection object if properly parameters were found and null otherwise, 
   */
	public ISerialConnection findSerialDevice(int lock,
			String testRequest, String testResponse,
			ISerialControl pcMMGUISearch, SerialDevice device, int version) {
		// Each untried port gets a Port whose test thread starts on construction. Statuses are
		// then polled every 500 ms for about 20 rounds, and the first FOUNDED port without an
		// owner is taken. Returns null if a search is already running or no port answers.
		ISerialConnection serialConnection=null;
		// 1. Check if another searching
		if (isLock) {
			// Another search holds isLock, so this call does not start a second one.
			return null;
		}
		isLock = true;
		nDots = 0;
		// 2. Prepare all serial ports
		Log.logger.log(Level.INFO,"start test");
		
		// 3. info
		String info = "SearchingDevice";
		if (pcMMGUISearch != null)
			pcMMGUISearch.setText(info);
		String[] portNames = SerialPortList.getPortNames();

		
		// ports list of all settable ports
		
		ports.clear();
		// Names are walked last to first. Ports listed in portFounds are skipped. The 200 ms sleep
		// spaces out the test threads' starts.
		for (int i = portNames.length; i > 0; i--) {
			String p = portNames[i - 1];
			if(portFounds.containsKey(p)) /* if port already found, then skip */
				continue;
			if(!ports.containsKey(p)){
				Port port = new Port(p, os, lock, testRequest,
					testResponse, version) ;// starts testing the port
				ports.put(p, port);
			} 

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Log.logger.log(Level.WARNING,e.getLocalizedMessage());
			}
				
		}

		// Ports still being watched; a port leaves when it ends in a final status or is taken.
		List<Port> watchedPorts = new ArrayList<Port>();
		for(Port port : ports.values()){
			watchedPorts.add(port);
			Log.logger.log(Level.INFO,"addPort = "+port.getStatus().toString());
		}
		
		while ( watchedPorts.size()>0 ) {
			/* zkontrolovat v watchedPorts*/
			for (Port port : watchedPorts) {
				if (port.getStatus() == PortStatus.FOUNDED) {
					if(!port.hasOwner()){
						// The first unowned FOUNDED port is taken, and clearing the list ends the
						// polling.
						serialConnection = port.take(device);
						Log.logger.log(Level.INFO,"FOUNDED = "+serialConnection);
						watchedPorts.clear() ;
						break;
					} else {
						Log.logger.log(Level.INFO,"FOUNDED and hasOwner "+port.getPortOwner());
						break;
					}
				} else if (port.getStatus() == PortStatus.OPENED ||
						   port.getStatus() == PortStatus.UNKNOW ||
						   port.getStatus() == PortStatus.PROCESSING ) {
					// Still being tested; move on to the next port.
					continue;
				} else {
					Log.logger.log(Level.INFO,"REMOVE PORT st="+port.getStatus().toString()+", name="+port.getPortId());
					// The break right after remove leaves the for-each before it touches the
					// changed list again.
					watchedPorts.remove(port);
					break;
				}
			}
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.logger.log(Level.WARNING,e.getLocalizedMessage());
			}
			// One dot per 500 ms round in the search dialog.
			info += ".";
			if (pcMMGUISearch != null)
				pcMMGUISearch.setText(info);
			// give up after about 20 rounds
			if ((nDots++) > 20)
				break;
		}
		for(Map.Entry<String, Port> entry : ports.entrySet()){
			Port p = entry.getValue();
			// Tests still running are killed so they cannot mark a port FOUNDED after the search
			// has ended.
			if(p.getStatus()==PortStatus.PROCESSING)
				p.kill();
		}
		// Released on every path after the lock was taken, so a later search can start.
		isLock = false;

		if (serialConnection != null)
			Log.logger.log(Level.INFO,"connection = " +serialConnection);
		else {
			Log.logger.log(Level.INFO,"connection = " +serialConnection);
			// On failure the dialog is told the device is not connected.
			if (pcMMGUISearch != null)
				pcMMGUISearch.changePCMMState(false);
		}
		return serialConnection;
	}

	public int getOs() {
		return os;
	}

	public Enumeration<String> getSerialPortList() {
		String[] portNames = SerialPortList.getPortNames();
		Vector<String> list = new Vector<String>();

		for (int i = 0; i < portNames.length; i++) {
			String p = portNames[i];
			Log.logger.log(Level.INFO,p + ",");
			list.add(p);
		}
		return list.elements();
	}

	public SerialConnection getSerialConnection(SerialParameters serialParameters,int version) {
		return new SerialConnection(serialParameters,version);
	}

	/**
	 * An open failure is logged and reported as false, never thrown.
	 */
	public boolean open(SerialConnection sc) {
		try {
			sc.openConnection();
			return true;
		} catch (SerialConnectionException e) {
			Log.logger.log(Level.WARNING,e.getMessage());
		}
		return false;
	}
}
