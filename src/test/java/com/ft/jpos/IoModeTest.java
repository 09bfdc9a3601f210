/*
 * Drives the I/O-port mode through jpos.CashDrawer and direct port access, clearing the port
 * before each test so the drawer reads as closed. Tests set the drawer's sensor bit with Out32 and
 * read the output bits with Inp32, then check events, the pulse, claim errors and close
 * permission. Some tests build CDControl objects directly to cover settings that the jpos.xml
 * entry does not use.
 */
package com.ft.jpos;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** I/O-port mode through jpos.CashDrawer and the FTCashDrawer entry of jpos.xml. */
public class IoModeTest {
	/**
	 * The port that the FTCashDrawer entry is expected to use; the tests read and write it
	 * directly.
	 */
	static final short IO = 0x48C;
	CashDrawer drawer = new CashDrawer();
	/**
	 * A second handle on the same logical device, opened only by claimAndReleaseErrors to compete
	 * for the claim.
	 */
	CashDrawer other = new CashDrawer();
	BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

	@Before
	public void openDrawer() throws Exception
	{
		// Clears every bit, so each test starts with the drawer closed and no output bit set.
		CDControl.Out32(IO, (short) 0);
		drawer.addStatusUpdateListener(e -> events.add(e.getStatus()));
		drawer.open("FTCashDrawer");
		drawer.claim(0);
	}

	@After
	public void closeDrawers() throws Exception
	{
		drawer.close();
		// other is opened by only one test, and closing a handle that was never opened would
		// throw, so its state is checked first.
		if (other.getState() == JposConst.JPOS_S_IDLE) other.close();
	}

	static void sensor(boolean open)
	{
		// With the entry's settings, 0x40 is the bit read as an open drawer; writing 0 clears it
		// along with every other bit.
		CDControl.Out32(IO, (short) (open ? 0x40 : 0));
	}

	@Test
	public void opensFromJposXml() throws Exception
	{
		assertEquals(JposConst.JPOS_S_IDLE, drawer.getState());
		assertEquals("All is well and dandy!", drawer.getCheckHealthText());
		assertEquals(1005000, drawer.getDeviceServiceVersion());
		assertTrue(drawer.getCapStatus());
		drawer.setDeviceEnabled(true);
		drawer.setFreezeEvents(true);
		assertTrue(drawer.getDeviceEnabled() && drawer.getFreezeEvents());
	}

	@Test
	public void missingPropertyGives106() throws Exception
	{
		// Works on a copy, so removing Port does not change the registry entry that the other
		// tests open.
		JposEntry entry = ((SimpleEntry) JposServiceLoader.getManager().getEntryRegistry().getJposEntry("FTCashDrawer")).copy();
		entry.removeProperty("Port");
		FTCashDrawerService service = (FTCashDrawerService) new FTCashDrawerServiceInstanceFactory().createInstance("FTCashDrawer", entry);
		try { service.open("FTCashDrawer", null); fail(); }
		catch (JposException e) { assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode()); }
	}

	@Test
	public void openDrawerPulsesTheOutputBit() throws Exception
	{
		CDControl.Out32(IO, (short) 0x01);
		// openDrawer runs on its own thread so the port can be read while the pulse is still under
		// way.
		Thread pulse = new Thread(() -> { try { drawer.openDrawer(); } catch (JposException e) {} });
		pulse.start();
		Thread.sleep(200);
		// 0x01 written before the pulse plus the pulsed 0x10 gives 0x11, so the pulse sets its bit
		// without touching the others.
		assertEquals(0x11, CDControl.Inp32(IO));
		pulse.join();
		// After the pulse, only the 0x10 bit is cleared and the prior 0x01 remains.
		assertEquals(0x01, CDControl.Inp32(IO));
		// 0x4B8 with B78 0 on the default port pulses 0x10 and clears it again
		CDControl.Out32((short) 0x4B8, (short) 0x01);
		new CDControl(0x4B8, 0x4B8, 0, 1, 0, "", "", null).openCashDrawer();
		assertEquals(0x01, CDControl.Inp32((short) 0x4B8));
	}

	@Test
	public void drawerOpenedFollowsInputStatus() throws Exception
	{
		assertFalse(drawer.getDrawerOpened());
		sensor(true);
		assertTrue(drawer.getDrawerOpened());
		// InputStatus 1: a set bit reads as closed
		assertFalse(new CDControl(0x48C, 0x48C, 1, 2, 0, "", "", null).isOpened());
	}

	@Test
	public void eventsFollowTheDrawerAndWaitWhileFrozen() throws Exception
	{
		drawer.setDeviceEnabled(true);
		// Gives the poller time to read the starting state; otherwise the first sensor change
		// could be taken as the baseline and raise no event.
		Thread.sleep(500);
		sensor(true);
		assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(2, TimeUnit.SECONDS));
		sensor(false);
		assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(2, TimeUnit.SECONDS));
		drawer.setFreezeEvents(true);
		sensor(true);
		// While events are frozen, the open event is held rather than delivered.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		drawer.setFreezeEvents(false);
		// Unfreezing delivers the held event.
		assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void waitForDrawerCloseReturnsOnceClosed() throws Exception
	{
		sensor(true);
		// The drawer closes about 500 ms after the wait starts; the 400 ms bound leaves room for
		// timer slack.
		new Thread(() -> { try { Thread.sleep(500); } catch (InterruptedException e) {} sensor(false); }).start();
		long start = System.currentTimeMillis();
		drawer.waitForDrawerClose(0, 0, 0, 0);
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertFalse(drawer.getDrawerOpened());
	}

	@Test
	public void claimAndReleaseErrors() throws Exception
	{
		FTCashDrawerService unopened = new FTCashDrawerService();
		// A service that was never opened reports JPOS_E_CLOSED for claim but JPOS_E_NOTCLAIMED
		// for release.
		try { unopened.claim(0); fail(); } catch (JposException e) { assertEquals(JposConst.JPOS_E_CLOSED, e.getErrorCode()); }
		try { unopened.release(); fail(); } catch (JposException e) { assertEquals(JposConst.JPOS_E_NOTCLAIMED, e.getErrorCode()); }
		other.open("FTCashDrawer");
		try { other.claim(-2); fail(); } catch (JposException e) { assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode()); }
		// drawer already holds the claim from setup, so a 300 ms claim on other times out.
		try { other.claim(300); fail(); } catch (JposException e) { assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode()); }
		drawer.claim(0);
		// Closing drawer gives up its claim, which lets other claim at once with timeout 0.
		drawer.close();
		other.claim(0);
		assertTrue(other.getClaimed());
		// Reopens drawer so the @After close still finds an open handle.
		drawer.open("FTCashDrawer");
	}

	@Test
	public void allowCloseClearsTheDrawersOutputBit() throws Exception
	{
		CDControl control = new CDControl(0x48C, 0x48C, 0, 2, 0, "", "", null);
		CDControl.Out32(IO, (short) 0xFF);
		// Starting from 0xFF, drawer 1 clears bit 0x04, giving 0xFB.
		control.allowCloseCashdrawer(1);
		assertEquals(0xFB, CDControl.Inp32(IO));
		control.allowCloseCashdrawer(2);
		// Drawer 2 clears bit 0x10 as well, so 0xFB becomes 0xEB.
		assertEquals(0xEB, CDControl.Inp32(IO));
	}
}
