package com.ralnoro.apps.javaconf;

import java.util.Map;

/**
 * Abstract interface for a module definition.
 */
public interface ModuleInterface
{
	/**
	 * Executes the module code.
	 * 
	 * @param params Map of module parameters.
	 */
	public boolean process(Map params);
}
