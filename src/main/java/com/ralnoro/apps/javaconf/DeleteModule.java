/*
 * Deletes a comma-separated list of files in one directory, or renames them to a .bak name, but
 * only when a named macro in the properties files equals a given value. process checks the macro
 * through macroMatch first and returns true whether or not anything was removed.
 */
package com.ralnoro.apps.javaconf;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Module for deleting or backing up files 
 * under the specified directory.
 */
public class DeleteModule implements ModuleInterface
{
	public boolean process(Map params)
	{
		String propsFileName = (String)params.get("propsFileName"); //$NON-NLS-1$
		String macroName = (String)params.get("macroName"); //$NON-NLS-1$
		String macroVal  = (String)params.get("macroVal");  //$NON-NLS-1$
		if (!macroMatch(propsFileName, macroName, macroVal))
			return true;
		
		String delDir  = (String)params.get("delDir");  //$NON-NLS-1$
		String delFiles = (String)params.get("delFiles");  //$NON-NLS-1$
		// Boolean(String) is true only for "true" in any letter case; a missing or other value
		// means plain deletion.
		boolean backup = (new Boolean((String)params.get("backup"))).booleanValue(); //$NON-NLS-1$
	
		deleteFiles(delDir, delFiles, backup);
		return true;
	}
	
	
	private void deleteFiles(String delDir, 
													 String delFileList, 
													 boolean backup)
	{
		StringTokenizer delFileTokenizer = new StringTokenizer(delFileList, ","); //$NON-NLS-1$
		while (delFileTokenizer.hasMoreTokens())
		{
			boolean deleted = false;
			// Tokens are not trimmed, so "a.txt, b.txt" looks for " b.txt".
			String deleteFileName = delDir + File.separator + delFileTokenizer.nextToken();
			File deleteFile = new File(deleteFileName);
			
			if (deleteFile.exists())
			{
				if (backup)
				{
					// rename it
					if (deleteFile.renameTo(new File(deleteFileName + ".bak"))) //$NON-NLS-1$
						deleted = true;
				}
				else
				{
					if (deleteFile.delete())
						deleted = true;
				}
			}
			
			// The warning covers both a file that was absent and a rename or delete that failed.
			if (!deleted)
				System.out.println("WARNING: " + deleteFileName + " was not deleted"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	
	private boolean macroMatch(String propsFileName,
														 String macroName,
														 String macroValue)
	{
		boolean retval = false;
		
		try
		{
			Properties installProps = PropReaderUtil.readProps(propsFileName);
			// For an absent macro, get returns null and the call throws. The exception is printed
			// and retval stays false, so nothing is deleted.
			if (installProps.get(macroName).equals(macroValue))
				retval = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return retval;
	}
		
}
