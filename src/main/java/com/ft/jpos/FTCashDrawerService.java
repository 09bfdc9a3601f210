/*
 * Implements the JavaPOS CashDrawer service on top of FTCashDrawerDeviceService, whose fields back
 * the capability and power getters and whose cdControl carries out the drawer I/O. Drawer reads
 * and opens go to cdControl, and any exception from it comes back as JPOS_E_FAILURE carrying the
 * exception's text. waitForDrawerClose is built on getDrawerOpened, and the statistics and
 * firmware calls are all refused with JPOS_E_ILLEGAL.
 */
package com.ft.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashDrawerService112;

/**
 * The JavaPOS cash drawer service: the CashDrawer members on top of FTCashDrawerDeviceService.
 */
public class FTCashDrawerService extends FTCashDrawerDeviceService implements CashDrawerService112 {
	public boolean getCapStatus() throws JposException { return capStatus; }
	public boolean getCapStatusMultiDrawerDetect() throws JposException { return capStatusMultiDrawerDetect; }
	public int getCapPowerReporting() throws JposException { return capPowerReporting; }
	public int getPowerNotify() throws JposException { return powerNotify; }
	public void setPowerNotify(int powerNotify) throws JposException { this.powerNotify = powerNotify; }
	public int getPowerState() throws JposException { return powerState; }
	public boolean getCapStatisticsReporting() throws JposException { return capStatisticsReporting; }
	public boolean getCapUpdateStatistics() throws JposException { return capUpdateStatistics; }
	public boolean getCapCompareFirmwareVersion() throws JposException { return capCompareFirmwareVersion; }
	public boolean getCapUpdateFirmware() throws JposException { return capUpdateFirmware; }

	public boolean getDrawerOpened() throws JposException
	{
		// A control that cannot reach the drawer fails here, as SerialModeTest shows with an
		// unserved port, rather than reporting a closed drawer.
		try { return cdControl.isOpened(); }
		catch(Exception e) {throw new JposException(JposConst.JPOS_E_FAILURE, e.toString());}
	}
	public void openDrawer() throws JposException
	{
		FTCashDrawerLog.debug("m:openDrawer()");
		// IoModeTest shows openCashDrawer holding the output bit set until the pulse is over, so
		// this call blocks for the length of the pulse.
		try { cdControl.openCashDrawer(); }
		catch(Exception e) {throw new JposException(JposConst.JPOS_E_FAILURE, e.toString());}
	}
	/**
	 * There is no beeper, so the beep arguments go unused; polls every 100 ms until closed.
	 */
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException
	{
		FTCashDrawerLog.debug("m:waitForDrawerClose()");
		// Each poll goes through getDrawerOpened, so a failing read leaves the loop with
		// JPOS_E_FAILURE instead of spinning.
		while( getDrawerOpened() )
		{
			// An interrupt does not end the wait; only a closed drawer or a failed read does.
			try { Thread.sleep(100); }
			catch (InterruptedException e) {}
		}
	}

	public void resetStatistics(String statisticsBuffer) throws JposException { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Statistics not supported"); }
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Statistics not supported"); }
	public void updateStatistics(String statisticsBuffer) throws JposException { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Statistics not supported"); }
	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Firmware not supported"); }
	public void updateFirmware(String firmwareFileName) throws JposException { throw new JposException(JposConst.JPOS_E_ILLEGAL, "Firmware not supported"); }
}
