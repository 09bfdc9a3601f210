/*
 * Starts the serial_drawer.py stub as a child process and treats each line it prints as a frame
 * the service sent, so the test can check the order of frames and status events on the
 * FTCashDrawerCOM entry. A reader thread fills a queue of frames, and a listener fills a queue of
 * events. A second test points a copy of the entry at another port and expects the first drawer
 * read to fail.
 */
package com.ft.jpos;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

import org.junit.Test;

/** Serial mode through jpos.CashDrawer and the FTCashDrawerCOM entry, against stubs/serial_drawer.py. */
public class SerialModeTest {
	/**
	 * Holds every line the stub prints after its banner line; a single reader thread adds them.
	 */
	BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
	BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

	// a serial-only setup has no inpout32 library
	static { System.clearProperty("jna.library.path"); }

	void expect(String frame) throws InterruptedException
	{
		// Skips frames until the wanted one arrives, since the poller's status queries can come in
		// between; if no frame arrives within 5 s, the assertion fails with the awaited frame as
		// its message.
		for (String got; !frame.equals(got = frames.poll(5, TimeUnit.SECONDS)); ) assertNotNull(frame, got);
	}

	@Test
	public void drivesThePlatformsController() throws Exception
	{
		Process controller = new ProcessBuilder("python3", "stubs/serial_drawer.py", "ttyFT0", "F140", "4").start();
		BufferedReader out = new BufferedReader(new InputStreamReader(controller.getInputStream()));
		// Waits for the stub's banner before opening, so the service finds the port being served.
		assertTrue(out.readLine().startsWith("serving"));
		new Thread(() -> { try { for (String line; (line = out.readLine()) != null; ) frames.add(line); } catch (Exception e) {} }).start();
		try {
			CashDrawer drawer = new CashDrawer();
			drawer.addStatusUpdateListener(e -> events.add(e.getStatus()));
			drawer.open("FTCashDrawerCOM");
			// The first frame the stub receives is the one sent by open, before claim or enable.
			assertEquals("1b 42 00 00 00 00 00 0d", frames.poll(5, TimeUnit.SECONDS));
			drawer.claim(0);
			drawer.setDeviceEnabled(true);
			// F140's row: status query 1B 42 08 read at byte 4, and 1B 70 00 80 80 opens
			assertFalse(drawer.getDrawerOpened());
			// expect is used here rather than poll because status queries from the poller may
			// arrive first.
			expect("1b 42 08 00 00 00 00 0d");
			drawer.openDrawer();
			expect("1b 70 00 80 80");
			assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.poll(3, TimeUnit.SECONDS));
			// after the event, since the poller may still read a reply to a query sent before the open
			assertTrue(drawer.getDrawerOpened());
			OutputStream in = controller.getOutputStream();
			// This line on the stub's stdin makes it report the drawer as closed from then on.
			in.write("close\n".getBytes());
			in.flush();
			drawer.waitForDrawerClose(0, 0, 0, 0);
			assertEquals(Integer.valueOf(CashDrawerConst.CASH_SUE_DRAWERCLOSED), events.poll(3, TimeUnit.SECONDS));
			drawer.close();
			// the poller has ended: no more status queries reach the controller
			Thread.sleep(600);
			// Drops frames sent before close took effect; any frame after this would mean a poller
			// still running.
			frames.clear();
			assertNull(frames.poll(1, TimeUnit.SECONDS));
		}
		finally {
			// Destroyed in finally so that a failing assertion does not leave the stub running.
			controller.destroy();
		}
	}

	@Test
	public void unreadableDrawerGives111() throws Exception
	{
		JposEntry entry = ((SimpleEntry) JposServiceLoader.getManager().getEntryRegistry().getJposEntry("FTCashDrawerCOM")).copy();
		// Nothing serves this port, yet open succeeds; the failure only appears on the first
		// drawer read.
		entry.modifyPropertyValue("COMPort", "ttyFT8");
		FTCashDrawerService service = (FTCashDrawerService) new FTCashDrawerServiceInstanceFactory().createInstance("FTCashDrawerCOM", entry);
		service.open("FTCashDrawerCOM", null);
		try { service.getDrawerOpened(); fail(); }
		catch (JposException e) { assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode()); }
		finally { service.close(); }
	}
}
