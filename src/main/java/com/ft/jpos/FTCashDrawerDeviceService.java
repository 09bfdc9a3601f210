package com.ft.jpos;

import com.fazecast.jSerialComm.SerialPort;

import java.util.LinkedList;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Base JavaPOS cash drawer service. run() polls the drawer and delivers StatusUpdateEvents; state
 * is JPOS_S_CLOSED after close and JPOS_S_IDLE after open.
 */
public abstract class FTCashDrawerDeviceService implements BaseService, JposServiceInstance, Runnable {
	/**
	 * The first loop retries every 200 ms until one read succeeds; that read is only the baseline
	 * and fires no event. Both loops end once state becomes JPOS_S_CLOSED.
	 */
	public void run()
	{
	     boolean opened = false;
	     CDControl device = cdControl;
	
	     /* wait until the device can be found */
	     while( state != JposConst.JPOS_S_CLOSED )
	     {
	          try {
	             opened = device.isOpened();
	             break;
	          }
	          catch(Exception e) {
	             try { Thread.sleep( 200 ); }
	             catch(Exception ee) { }
	          }
	     }
	
	     // Events queue here while freezeEvents is true and are fired in order once it is false.
	     LinkedList<StatusUpdateEvent> list = new LinkedList<StatusUpdateEvent>();
		
	     while(state != JposConst.JPOS_S_CLOSED)
	     {
	          // Polls only while enabled with callbacks set. A failed read is ignored and keeps
	          // the previous state.
	          if( eventCallbacks != null && deviceEnabled )
	          {
	             try {
				  boolean ret = device.isOpened();
				  if( ret != opened )
				  {
					opened = ret;
					StatusUpdateEvent event = (opened) ? new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWEROPEN) : new StatusUpdateEvent(this, CashDrawerConst.CASH_SUE_DRAWERCLOSED);
					list.add(event);
			  	}
	             }
					catch(Exception e) {}
					}
		
		                    
	          /* fire the queued events unless frozen or closed */
	          while( !freezeEvents && eventCallbacks != null && !( list.isEmpty() ) ) {
	             eventCallbacks.fireStatusUpdateEvent(list.removeFirst());
		}
				
	          // 400 ms poll interval.
	          try { Thread.sleep(400); }
	          catch (InterruptedException e) {}
	      }
	}
	public String getCheckHealthText() throws JposException { return checkHealthText; }
	public boolean getClaimed() throws JposException { return claimed; }
	public boolean getDeviceEnabled() throws JposException { return deviceEnabled; }
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException { 	this.deviceEnabled = deviceEnabled; FTCashDrawerLog.debug("p:setDeviceEnabled()"); }
	public String getDeviceServiceDescription() throws JposException { return deviceServiceDescription; }
	public int getDeviceServiceVersion() throws JposException { return deviceServiceVersion; }
	public boolean getFreezeEvents() throws JposException { return freezeEvents; }
	public void setFreezeEvents(boolean freezeEvents) throws JposException { this.freezeEvents = freezeEvents; FTCashDrawerLog.debug("p:setFreezeEvents()"); }
	public String getPhysicalDeviceDescription() throws JposException { return physicalDeviceDescription; }
	public String getPhysicalDeviceName() throws JposException { return physicalDeviceName; }
	public int getState() throws JposException { return state; }
		

	/**
	 * owned is static and indexed by port-1, so Port must be 1..4. It returns this instance's
	 * claimed flag, so a repeat claim by the owner succeeds.
	 */
	private boolean getOwnership()
	{
		if( owned[port-1] == false ) 
		{ 
			owned[port-1] = true;
			claimed = true;
		}

		return claimed;
	}
	/**
	 * A timeout of -1 waits forever, 0 tries once; otherwise it retries every 100 ms until the
	 * deadline, then fails with JPOS_E_TIMEOUT.
	 */
	public void claim(int timeout) throws JposException
	{
		if ( state == JposConst.JPOS_S_CLOSED ) { throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first"); }
		if ( timeout < -1 ) { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid timeout parameter"); 	}

		FTCashDrawerLog.debug("m:claim()");

		long now = System.currentTimeMillis();
		long deadline = now + timeout;

		while( timeout == -1 || now <= deadline )
		{
			if( getOwnership() == true ) {
				return;
			} else {
				try { Thread.sleep(100); }
				catch (Exception ex) {}
			}
			now = System.currentTimeMillis();
		}
		throw new JposException(JposConst.JPOS_E_TIMEOUT, "Another application has the device claimed");
	}
	public void release() throws JposException
	{
		if ( claimed == false ) 
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Please claim first");
		} 
		else 
		{
			// Disabling first stops run() from firing events for a released device.
			deviceEnabled = false;
			claimed = false;
			owned[port-1] = false;
		}
	}
	/**
	 * Releases before resetting fields. Setting state to JPOS_S_CLOSED ends the run() loop.
	 */
	public void close() throws JposException
	{
		checkHealthText = "";
	 	if(claimed == true) this.release();
		if( m_SerialPort != null && m_SerialPort.isOpen()) m_SerialPort.closePort();
		claimed					= false;
		deviceEnabled			= false;
		deviceServiceDescription= "";
		// 1004000 is version 1.4.0.
		deviceServiceVersion	= 1004000;		// Major * 1000000 + Minor * 1000 + Revision
		freezeEvents 			= false;
		physicalDeviceDescription= "";
		physicalDeviceName		= "";
		capStatus				= false;
		capStatusMultiDrawerDetect= false;
		cdControl				= null;
		state 					= JposConst.JPOS_S_CLOSED;
		eventCallbacks=null;
		return;
	}
	public void checkHealth(int level) throws JposException	{}
	public void directIO(int command, int[] data, Object object) throws JposException {}
	/**
	 * Serial mode only. If no port has the configured name it returns early and leaves
	 * m_sPlatformVer unchanged.
	 */
	public void CheckPlatform() throws JposException // Reads the platform version over the configured COM port
	{
		if(!m_sCOMPort.isEmpty())
		{
			int iPortCount = 0;
			int iPortNum = -1;
			SerialPort ports[] = SerialPort.getCommPorts();
			// If several ports share the name, the last one wins.
			for(SerialPort port : ports) {						// Find the specified port
				if(port.getSystemPortName().equals(m_sCOMPort))
				{
					iPortNum = iPortCount;
				}
				iPortCount++;
				
			}
			if(iPortNum == -1)
				return;

			m_SerialPort = ports[iPortNum];
			m_SerialPort.setBaudRate(115200);
			// Reads and writes block for up to 1000 ms.
			m_SerialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 1000);
			m_SerialPort.setRTS();
			m_SerialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
			m_SerialPort.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
			
			if(!m_SerialPort.isOpen())
				m_SerialPort.openPort();
			
			byte[] byBack 	= 	{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};				
			byte[]	cmd = new byte[8];
			cmd[0] = 0x1B;
			cmd[1] = 0x42;
			cmd[7] = 0x0D;			

			int iRetry = 3;
			while(iRetry>0)			// Try to send and get the platform version.
			{
				// Stops once the reply's first byte is neither 0x00 nor 0x1B; at most three tries.
				if( (byBack[0] != 0x00) && (byBack[0] != 0x1B))
					break;
				if(m_SerialPort.isOpen())
					m_SerialPort.writeBytes(cmd, cmd.length);
				try 
				{
					Thread.sleep(200);
				}
				catch (Exception e)
				{
					
				}
				if(m_SerialPort.isOpen())
					m_SerialPort.readBytes(byBack, byBack.length);		
				iRetry--;
			}			
			
			// Uses the default charset. The first four characters are matched against
			// CDTable.sVersion; with no reply they are four NUL characters.
			String sBack = new String(byBack);
			m_sPlatformVer = sBack.substring(0,4);
		}
	}
	/**
	 * Order matters: getParam sets m_sCOMPort, CheckPlatform needs it, and CDControl needs both
	 * results. A constructor failure becomes JPOS_E_FAILURE.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		this.getParam();  
		this.CheckPlatform();
		
		try {
			cdControl = new CDControl(inputAddr,outputAddr,inputStatus,port, B78, m_sCOMPort, m_sPlatformVer, m_SerialPort);
		}
		catch(Exception e) {throw new JposException(JposConst.JPOS_E_FAILURE, e.toString());}
				
		eventCallbacks			= cb;
		checkHealthText 		= "All is well and dandy!";
		deviceEnabled 			= false;		
		deviceServiceDescription= "JavaPOS CashDrawerService version 1.12";
		// 1005000 is version 1.5.0.
		deviceServiceVersion	= 1005000;		// Major * 1000000 + Minor * 1000 + Revision
		freezeEvents 			= false;
		physicalDeviceDescription= "Cash Drawer Java POS Service";
		physicalDeviceName		= "com.ft.jpos.CashDrawer";
		capStatus				= true;
		capStatusMultiDrawerDetect= true;
		this.state 				= JposConst.JPOS_S_IDLE;
		new Thread(this).start();
		return;
	}
	
	/**
	 * The addresses, InputStatus and B78 are parsed as hex, so "482" gives 0x482; Port is decimal.
	 * A missing required property throws JPOS_E_ILLEGAL, but bad text throws
	 * NumberFormatException. Without COMPort the port name stays "" and I/O mode is used.
	 */
	private void getParam() throws JposException {
		if(jposEntry.hasPropertyWithName("InputAddr")) {
			String inputval = (String)jposEntry.getPropertyValue("InputAddr");
			inputAddr = Integer.valueOf(inputval,16);
					}
		else throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal Input Address");
		
		if(jposEntry.hasPropertyWithName("InputStatus")) {
			String inpStatus = (String)jposEntry.getPropertyValue("InputStatus");
			inputStatus = Integer.valueOf(inpStatus,16);
					}
		else throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal Input Status");
		
		if(jposEntry.hasPropertyWithName("B78")) {
			String strMB = (String)jposEntry.getPropertyValue("B78");
			B78 = Integer.valueOf(strMB,16);		
					}
		else throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal MB property");
		
		if(jposEntry.hasPropertyWithName("OutputAddr")) {
			String outputval = (String)jposEntry.getPropertyValue("OutputAddr");
			outputAddr = Integer.valueOf(outputval,16);
					}
		else throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal Output Address");
				
		if(jposEntry.hasPropertyWithName("Port")) {
			String val = (String)jposEntry.getPropertyValue("Port");
			port = Integer.valueOf(val);
					}
		else throw new JposException(JposConst.JPOS_E_ILLEGAL, "Illegal Port Number");
		if(jposEntry.hasPropertyWithName("COMPort")) {
			m_sCOMPort = (String)jposEntry.getPropertyValue("COMPort");
		}

		
	}
	
	public void deleteInstance() throws JposException
	{
		cdControl = null;
	}
	
	void setJposEntry(JposEntry entry)
	{
		jposEntry = entry;
	}
   
	JposEntry getJposEntry()
	{
		return jposEntry;
	}
    
	protected String 	checkHealthText = "";
	protected boolean 	claimed = false;
	/**
	 * Shared by every service instance in the JVM, with one slot per port 1..4.
	 */
	protected static boolean owned[]    = new boolean[4];
	protected boolean 	deviceEnabled = false; 
	protected String 	deviceServiceDescription = "";
	/**
	 * 1012101 is version 1.12.101.
	 */
	protected int	deviceServiceVersion = 1012101;	// Major * 1000000 + Minor * 1000 + Revision
	protected boolean 	freezeEvents = false;
	protected String 	physicalDeviceDescription = "";
	protected String 	physicalDeviceName = "";
	/**
	 * JPOS_S_CLOSED after close, JPOS_S_IDLE after open.
	 */
	protected volatile int	state = JposConst.JPOS_S_CLOSED;
	protected boolean	capStatus=false;
	protected boolean	capStatusMultiDrawerDetect=false;
	protected int	capPowerReporting=JposConst.JPOS_PR_NONE;
	protected int	powerNotify = JposConst.JPOS_PN_DISABLED;
	protected int	powerState = JposConst.JPOS_PS_UNKNOWN;
	protected boolean	capUpdateStatistics=false;
	protected boolean	capStatisticsReporting=false;
	protected boolean	capUpdateFirmware=false;  
	protected boolean	capCompareFirmwareVersion=false;
	protected volatile EventCallbacks eventCallbacks = null;
	protected JposEntry jposEntry = null;
	protected CDControl cdControl = null;
	protected int 	inputAddr  = 0;		// Address within MB we read for Cash Drawer info
 	protected int 	outputAddr = 0;		// Address within MB we write for Cash Drawer info 
 	protected int 	inputStatus= 0;
	protected int	port  = 0;
	protected int	B78= 0;
	protected String m_sCOMPort = "";		// Name of the COM port; empty when the IO ports are used
	protected String m_sPlatformVer = "";
	
	protected SerialPort m_SerialPort;			// This is the serial port that is used for the Cash Drawer commands
}
