package com.ralnoro.apps.javaconf;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts one module: the first argument names its class, each further argument is name=value.
 */
public class JavaConf
{
	/**
	 * Exits with status 1 when there is no module name or the module answers false.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			System.err.println("Usage: java -jar javaconf.jar MODULE [name=value ...]"); //$NON-NLS-1$
			System.exit(1);
		}
		
		// The name is looked up in this package only, so a full class name will not resolve; the
		// class needs a no-argument constructor.
		ModuleInterface module = (ModuleInterface)Class.forName(
		  "com.ralnoro.apps.javaconf." + args[0]).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
		
		// Split at the first '=', so a value may hold '='.
		Map params = new HashMap();
		for (int i=1; i < args.length; i++)
		{
			int eq = args[i].indexOf("="); //$NON-NLS-1$
			params.put(args[i].substring(0, eq), args[i].substring(eq+1));
		}
		
		if (!module.process(params))
			System.exit(1);
	}
}
