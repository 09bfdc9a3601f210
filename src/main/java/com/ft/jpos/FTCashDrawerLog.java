package com.ft.jpos;

import java.util.logging.Logger;

/**
 * Debug log of the cash drawer service, through java.util.logging.
 */
public class FTCashDrawerLog {
	private static final Logger logger = Logger.getLogger("com.ft.jpos");

	public static void debug(String message)
	{
		logger.fine(message);
	}
}
