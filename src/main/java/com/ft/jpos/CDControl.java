/*
 * Drives a cash drawer either over a serial port or by direct reads and writes of I/O ports
 * through a native library that is bound when the class loads. When given a COM port name, the
 * constructor fills a static table of per-platform command and reply bytes, picks the row whose
 * version matches, and stores the port. It then always calls init, which records the I/O addresses
 * and chooses the open and close bit masks. isClosed and openCashDrawer take the serial path
 * whenever the static COM port name is non-empty, and the I/O path otherwise. The table, port name
 * and index are static, so they are shared by every instance.
 */
package com.ft.jpos;

import com.fazecast.jSerialComm.SerialPort;
import com.sun.jna.Native;

import java.util.Arrays;

public class CDControl {
	
	/**
	 * One row per serial platform: the open command, the status query, the expected reply when the
	 * drawer is open, and which reply byte holds the open flag.
	 */
	static class CDTable {
		public CDTable(String sProjectNameIn, String sVersionIn, byte[] byCDOpenIn, byte[] byCDStatusIn, byte[] byCDStatusOpenIn, int iStatusByteIn) {
			sProjectName = sProjectNameIn;
			sVersion = sVersionIn;
			byCDOpen = byCDOpenIn;
			byCDStatus = byCDStatusIn;
			byCDStatusOpen = byCDStatusOpenIn;
			iStatusByte = iStatusByteIn;		
		}
		
		private String 	sProjectName;
		private String 	sVersion;
		private byte[]	byCDOpen;
		private byte[] 	byCDStatus;
		private byte[]	byCDStatusOpen;
		private int 	iStatusByte;	// Which byte of the response data contains the cash drawer open status
	}

	/**
	 * Eleven rows, filled and searched over indexes 0 to 10 by the constructor.
	 */
	static CDTable 	m_CDTable[] = new CDTable[11];		// This is a table of Cash Drawer constants
	static String	m_sCOMPort = "";
	static String 	m_sPlatformVer;
	/**
	 * Stays -1 when no row's version equals the platform version passed to the constructor.
	 */
	static byte m_byDataIndex = -1;		// This is the index into the table above for the correct data
	
	SerialPort m_SerialPort;			// This is the serial port that is used for the Cash Drawer commands

 	private int inAddr  = 0;			// Address within MB we read for Cash Drawer info
 	private int outAddr = 0;			// Address within MB we write for Cash Drawer info 
 	/**
 	 * OCDV is the OR mask that raises the drawer-kick bit and CCDV is its AND complement that
 	 * drops it again; init chooses both.
 	 */
 	private int OCDV    = 0;
	private int CCDV    = 0;
	/**
	 * global_inAddr selects which bit isClosed tests; a global_InputStatus of 1 means a set bit
	 * reads as closed.
	 */
	private int global_inAddr = 0;
	private int global_InputStatus = 0;
	/**
	 * Reads one byte at inAddr through the native Inp32, truncating the short result.
	 */
	private byte getIO() throws Exception{
		return (byte) Inp32((short) inAddr);
	}

	private void setIO(byte val) throws Exception{
		Out32((short)outAddr, val);
	}
	
	/**
	 * Serial mode sends the status query, waits, reads 8 bytes and returns false only when the
	 * masked reply equals byCDStatusOpen. Any exception on that path goes to the caller.
	 */
	public boolean isClosed() throws Exception{
		if(!m_sCOMPort.isEmpty())
		{
			// The 100 ms sleep gives the device time to answer the status query before the reply
			// is read.
			m_SerialPort.writeBytes(m_CDTable[m_byDataIndex].byCDStatus, m_CDTable[m_byDataIndex].byCDStatus.length);								
			try 
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				
			}
			byte[] byBack = new byte[8];
			if(m_SerialPort.isOpen())
				m_SerialPort.readBytes(byBack, byBack.length);									
			// Keeps only bit 0 of the status byte so the whole 8-byte reply can be compared with
			// byCDStatusOpen. For row 0, a reply with 0x01 at index 3 and the other bytes matching
			// counts as open. If the port is not open, the buffer stays all zeros.
			byBack[m_CDTable[m_byDataIndex].iStatusByte] = (byte)(byBack[m_CDTable[m_byDataIndex].iStatusByte] & 1);			// Truncate Byte			
			if(!Arrays.equals(byBack, m_CDTable[m_byDataIndex].byCDStatusOpen))
			{ 
				return true;
			}
			return false; 
		}
		// The I/O path tests bit 0x08 for address 0x0482, 0x40 for 0x048C and 0x080C, and 0x10 for
		// 0x04B8.
		byte val = getIO();
		if (global_inAddr == 0x0482)
		{
			if(global_InputStatus == 1)
			{
				if ((val & 0x08) == 0) // ; IO0.3
					return false;
				return true;
			}
			else
			{
				if ((val & 0x08) == 0) // ; IO0.3
					return true;
				return false;
			}
		}		
		else if (global_inAddr == 0x048C || global_inAddr == 0x080C)
		{
			if(global_InputStatus == 1)
			{
				if ((val & 0x40) == 0) // ; IO0.6
					return false;
				return true;
			}
			else
			{
				if ((val & 0x40) == 0) // ; IO0.6
					return true;
				return false;
			}
		}
		else if (global_inAddr == 0x04B8)
		{
			if(global_InputStatus == 1)
			{
				if ((val & 0x10) == 0) // ; IO0.4
					return false;
				return true;
			}
			else
			{
				if ((val & 0x10) == 0) // ; IO0.4
					return true;
				return false;
			}
		}
		else
		{
			// An unknown address reports closed.
			System.out.println("isClosed():MB wasn't in list.");
			return true;
		}

	}
	public boolean isOpened() throws Exception{
		return !isClosed();
	}
	public void openCashDrawer() throws Exception
	{
		if(!m_sCOMPort.isEmpty())
		{
			m_SerialPort.writeBytes(m_CDTable[m_byDataIndex].byCDOpen, m_CDTable[m_byDataIndex].byCDOpen.length);
		}
		else
		{
			byte val = getIO();
			// Raises the kick bit, holds it for 400 ms, then clears it. For example, port 2 on
			// 0x048C uses OCDV 0x10 to set bit 4 and CCDV 0xEF to clear it.
			val |= OCDV;
			setIO(val);
			Thread.sleep(400);
			val &= CCDV;
			setIO(val);
		}
	}
	/**
	 * Device 1 clears bit 2 (0xFB) and device 2 clears bit 4 (0xEF); any other value leaves b at
	 * 0, so the AND writes zero to the whole byte.
	 */
	public void allowCloseCashdrawer(int device) throws Exception{
		byte b = 0;
		if (device == 0x01)
		{
			b = (byte) 0xFB;
		}
		if (device == 0x02)
		{
			b = (byte) 0xEF;
		}
		byte val = getIO();
		val &= b;
		setIO(val);
	
	}
	
	
	public CDControl(int inAddr, int outAddr, int InputStatus, int port, int B78,
			String sCOMPort, String sPlatformVer, SerialPort serialPort) throws Exception{

			// Serial setup happens only for a non-empty COM port name, while init records the I/O
			// addresses in both cases.
			if(!sCOMPort.isEmpty())
			{
				/* fill the table of known serial platforms */
				m_CDTable[0] = new CDTable("PB63", "AUX0", new byte[]{0x1b, 0x70, 00, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,0x01,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,0x01,0x01,00,00,00,0x0d}, 3);
				m_CDTable[1] = new CDTable("PB55", "AUX5", new byte[]{0x1b, 0x70, 00, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,00,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,00,0x01,00,00,00,0x0d}, 3);
				m_CDTable[2] = new CDTable("M276", "D059", new byte[]{0x1b, 0x70, 00, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,(byte)0xCD,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,(byte)0xCD,0x01,00,00,00,0x0d}, 3);
				m_CDTable[3] = new CDTable("M276", "D060", new byte[]{0x10, 0x14, 01, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,(byte)0xCD,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,(byte)0xCD,0x01,00,00,00,0x0d}, 3);
				m_CDTable[4] = new CDTable("POS337", "F140", new byte[]{0x1b, 0x70, 00, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,(byte)0x08,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,(byte)0x08,00,01,00,00,0x0d}, 4);
				m_CDTable[5] = new CDTable("POS337", "F160", new byte[]{0x1b, 0x70, 00, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,(byte)0x08,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,(byte)0x08,00,01,00,00,0x0d}, 4);
				m_CDTable[6] = new CDTable("K757", "MBC4", new byte[]{0x1b, 0x70, 00, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,(byte)0x09,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,(byte)0x09,00,01,00,00,0x0d}, 4);
				m_CDTable[7] = new CDTable("PB51", "RSC0", new byte[]{0x1b, 0x70, 00, (byte)0x80, (byte)0x80}, new byte[8], new byte[8], 0);
				m_CDTable[8] = new CDTable("PB83", "RSC1", new byte[]{0x1b, 0x70, 01, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,01,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,01,01,00,00,00,0x0d}, 3);
				m_CDTable[9] = new CDTable("M276", "N041", new byte[]{0x10, 0x14, 01, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,01,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,01,01,00,00,00,0x0d}, 3);
				m_CDTable[10] = new CDTable("PC63", "F339", new byte[]{0x1b, 0x70, 00, (byte)0x80, (byte)0x80}, new byte[]{0x1b,0x42,(byte)0xCD,00,00,00,00,0x0d}, new byte[]{0x1b,0x42,(byte)0xCD,0x01,00,00,00,0x0d}, 3);
				
				byte byCount = 0;
				// Matches on version alone, since project names repeat across rows; M276 appears
				// three times.
				for(byCount=0; byCount<11; byCount++)
				{
					if(sPlatformVer.equals(m_CDTable[byCount].sVersion))
						m_byDataIndex = byCount;
				}		

				if(!sCOMPort.isEmpty())
				{
					m_sCOMPort = sCOMPort;
					m_sPlatformVer = sPlatformVer;
					m_SerialPort = serialPort;
				}
			}
			init(inAddr, outAddr, InputStatus, port, B78);
	}
	
	private void init(int inAddr, int outAddr, int InputStatus, int port, int B78) throws Exception{
		this.inAddr  = inAddr;
		this.outAddr = outAddr;
		global_inAddr = inAddr;
		global_InputStatus = InputStatus;
		// The input and output addresses must be equal. If no branch matches, both masks stay 0,
		// so openCashDrawer writes the byte back unchanged and then writes zero.
		if(inAddr == 0x0482 && outAddr == 0x0482)
		{
			if ((port == 1)){  //IO0.4
				OCDV = 0x10;
				CCDV = 0xEF;
			}
			else{
				System.out.println("port value != 1");
			}
		}
		else if (inAddr == 0x048C && outAddr == 0x048C){
			switch (port){
			case 1: OCDV = 0x04; CCDV = 0xFB; 		break;//; IO0.2
			case 2: OCDV = 0x10; CCDV = 0xEF; 		break;//; IO0.4
			case 3: OCDV = 0x08; CCDV = 0xF7; 		break;//; IO0.3
			case 4: OCDV = 0x20; CCDV = 0xDF;	break; //; IO0.5
			default:	System.out.println("port or Y cable problem.");
				break;                                
			}
		}
		else if (inAddr == 0X04B8 && outAddr == 0X04B8 && B78 == 0)
		{
			switch (port){
			case 2: OCDV = 0x04; CCDV = 0xFB; break; //; IO0.2
			case 3: OCDV = 0x02; CCDV = 0xFD;  break; //; IO0.1
			case 4: OCDV = 0x08; CCDV = 0xF7; break; //; IO0.3
			default:	OCDV = 0x10; CCDV = 0xEF;
			}
		}
		else if (inAddr == 0X04B8 && outAddr == 0X04B8 && B78 == 1)
		{
			switch (port){
			case 2: OCDV = 0x04; CCDV = 0xFB; break; //; IO0.2
			case 3: OCDV = 0x02; CCDV = 0xFD;  break; //; IO0.1
			case 4: OCDV = 0x02; CCDV = 0xFD; break; //; IO0.1
			default:	OCDV = 0x04; CCDV = 0xFB;
			}
		}
		else if (inAddr == 0x080C && outAddr == 0x080C)
		{
				OCDV = 0x04; 
				CCDV = 0xFB; 
		}
		else
			System.out.println("init():MB wasn't in list.");
		
	}
	/**
	 * Bound by Native.register to the inpout32 library using JNA direct mapping.
	 */
	public native static short Inp32(short address); 
	public native static void Out32(short address, short value); 
	
	static{
		// jna.protected asks JNA to turn native memory faults into Java errors where the platform
		// supports it. A failed registration is only printed, and calls to these natives then
		// throw UnsatisfiedLinkError.
		System.setProperty("jna.protected", "true");
		try{
			Native.register("inpout32");
		}
		catch(Exception | UnsatisfiedLinkError e){
			System.out.println("Exception:" + e.getMessage());
		}
	}
	 
}
