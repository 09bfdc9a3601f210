package com.ft.jpos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Called by the JavaPOS config loader for a jpos.xml entry whose factoryClass names it.
 */
public class FTCashDrawerServiceInstanceFactory implements JposServiceInstanceFactory {
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
	{
		FTCashDrawerService service = new FTCashDrawerService();
		service.setJposEntry(entry);
		return service;
	}
}
