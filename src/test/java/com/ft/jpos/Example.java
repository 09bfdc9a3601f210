package com.ft.jpos;

import jpos.CashDrawer;

/**
 * The POS program's part: opens the drawer named on the command line through the JavaPOS config
 * loader, opens it, waits for it to be closed and prints each status event.
 */
public class Example {
	public static void main(String[] args) throws Exception
	{
		CashDrawer drawer = new CashDrawer();
		drawer.addStatusUpdateListener(e -> System.out.println("StatusUpdateEvent " + e.getStatus()));
		drawer.open(args[0]);
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		System.out.println("DrawerOpened " + drawer.getDrawerOpened());
		drawer.openDrawer();
		System.out.println("DrawerOpened " + drawer.getDrawerOpened());
		drawer.waitForDrawerClose(0, 0, 0, 0);
		System.out.println("Drawer closed");
		Thread.sleep(1000);	// lets the poller's last event arrive
		drawer.close();
	}
}
