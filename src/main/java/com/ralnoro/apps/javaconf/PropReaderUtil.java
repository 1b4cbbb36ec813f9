package com.ralnoro.apps.javaconf;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This is a utility class for reading a list of comma-separated properties files.
 */
public class PropReaderUtil
{
	/**
	 * Files are read in list order, so a later file overrides an earlier one's keys; an unreadable
	 * file is reported and skipped.
	 */
	public static Properties readProps(String propsFiles) 
		throws FileNotFoundException, IOException
	{
		Properties props = new Properties();		
		StringTokenizer propFileTokenizer = new StringTokenizer(propsFiles, ","); //$NON-NLS-1$
		while (propFileTokenizer.hasMoreTokens())
		{
			String line = ""; //$NON-NLS-1$
			String propsFileName = propFileTokenizer.nextToken();
			try
			{
				BufferedReader in = new BufferedReader(new FileReader(propsFileName));
				while ( (line = in.readLine()) != null)
				{
					if (!line.trim().startsWith("#") && !line.trim().equals("")) //$NON-NLS-1$ //$NON-NLS-2$
					{
						try
						{						
							// Splits on '=', so a value containing '=' keeps only the part before
							// the second '='; a line with no value is dropped.
							StringTokenizer st = new StringTokenizer(line, "="); //$NON-NLS-1$
							String name  = st.nextToken();
							String value = st.nextToken();
							
							// Convert backslashes in the value to forward slashes
							value = value.replace('\\', '/');
							
							props.put(name, value);
						}
						catch (NoSuchElementException ne)
						{
							// No value specified in line
						}
					}
				}
		  	in.close();
			}
			catch (IOException ioe)
			{
				System.err.println("ERROR: cannot open file " + propsFileName + "; ignoring");     			  
			}
		}
		
		return props;
	}
}
