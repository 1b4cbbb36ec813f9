/*
 * Copies one file to another after macro substitution in both path strings. process reads every
 * definitions file into a name-to-value table and replaces each name found in source and
 * destination with its trimmed value through substitute. copyFile then copies the bytes. process
 * returns false when the parameters or a definitions line cannot be parsed, or when the copy
 * fails.
 */
package com.ralnoro.apps.javaconf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Module for substituting macros in file names and then copying a file.
 */
public class RenameModule implements ModuleInterface
{
	/**
	 * Replaces every non-overlapping occurrence of from, scanning left to right; a null from or to
	 * counts as empty. start and end track the next match, and the characters outside matches are
	 * copied one at a time.
	 */
	String substitute(String inString, String from, String to)
	{
		if (inString == null)
			return null;
		
		String search = from == null ? "" : from; //$NON-NLS-1$
		String replacement = to == null ? "" : to; //$NON-NLS-1$
		
		int stringLen = inString.length();
		int searchLen = search.length();
		
		StringBuffer outString = new StringBuffer(stringLen);
		int start = inString.indexOf(search);
		// end is one past the match, where the next search resumes, so matches never overlap:
		// "aaa" with "aa" replaced by "X" gives "Xa".
		int end = (start == -1) ? start : start + search.length();
		
		// contents of search string is empty, or not found, do nothing
		if (search.equals("") || (start==-1))  //$NON-NLS-1$
			return inString;

		
		for (int i=0; i < stringLen; i++)
		{						
			if (i == start)
			{
				outString.append(replacement);
						
				// if not near end of string
				if (i < stringLen-1)
				{
					// The next search starts at the match end, and skipping searchLen-1
					// characters moves i to its end; e.g. "aXbXc" with "X"->"YY" gives "aYYbYYc".
					start = inString.indexOf(search, end);
					end = (start == -1) ? start : start + search.length();
					i += (searchLen-1);
				}
			}
			else if (i > start && i < end)           
			{
				// do nothing - skip characters of search string
			}
			else
			{
				outString.append(inString.charAt(i));
			}			
		} // for 
		  			
		return outString.toString();			
	}
	
	public boolean process(Map params)
	{
		try
		{
			String definitionsParam = (String)params.get("definitions"); //$NON-NLS-1$
			String source			= (String)params.get("source");      //$NON-NLS-1$
			String destination		= (String)params.get("destination"); //$NON-NLS-1$
			
			Vector definitions = new Vector();
			
			// A null definitions parameter makes the tokenizer throw, and process returns false.
			StringTokenizer tokenizer = new StringTokenizer(definitionsParam, ","); //$NON-NLS-1$
			while(tokenizer.hasMoreTokens())
				definitions.add(tokenizer.nextToken());
						
			Properties substitutions = new Properties();
			Enumeration definitionsEnum = definitions.elements();
			while (definitionsEnum.hasMoreElements())
			{
				String definitionsFileName = (String)definitionsEnum.nextElement();
				try
				{
					BufferedReader in = new BufferedReader(new FileReader(definitionsFileName));
					String line;
					
					while ((line = in.readLine()) != null)
					{
						// Only empty lines and lines whose first character is '#' are skipped; a
						// '#' after leading spaces is not treated as a comment.
						if (!line.equals("") && !line.startsWith("#")) //$NON-NLS-1$ //$NON-NLS-2$
						{
							// A remaining line without '=' gives -1 here, and substring(0, -1)
							// throws StringIndexOutOfBoundsException. That is not an IOException,
							// so it reaches the outer catch and process returns false.
							int eq = line.indexOf("="); //$NON-NLS-1$
							String name = line.substring(0, eq);
							// The split is at the first '=', so "$A$=x=y" gives name "$A$" and
							// value "x=y". The name is kept untrimmed.
							String value = line.substring(eq+1);
							// Backslashes become forward slashes only in values that start with
							// "file:".
							if (value.startsWith("file:")) //$NON-NLS-1$
								value = substitute(value, "\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
							// A name defined in a later file overrides the same name from an
							// earlier file.
							substitutions.setProperty(name, value);						 	
						}
					}
					in.close();
				}
			 	catch (IOException ioe)
			  {
			    System.err.println("ERROR: cannot open file " + definitionsFileName + "; ignoring");
			  }
			}
			
			// Properties keys come in hashtable order, so when one value contains another key, the
			// final path can depend on that order.
			Enumeration keys = substitutions.keys();
			while (keys.hasMoreElements())
			{
				String key   = (String)keys.nextElement();
				// Values are trimmed here rather than at parse time.
				String value = substitutions.getProperty(key).trim();
				
				source = substitute(source, key, value);
				destination = substitute(destination, key, value);
			}
						
			try
			{
				copyFile(source, destination);
			}
			catch (FileNotFoundException fnfe)
			{
			  // FileNotFoundException is a subclass of IOException, so its catch has to come first
			  // to be reached.
			  System.err.println("ERROR: cannot find file " + source);	
			  return false;
			}
			catch (IOException ioe)
			{
			  System.err.println("ERROR: cannot create file " + destination);
			  return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
				
		return true;
	}
	

	private void copyFile(String inFile, String outFile) throws IOException, FileNotFoundException
	{
			BufferedInputStream inF = new BufferedInputStream(new FileInputStream(inFile));
			BufferedOutputStream outF = new BufferedOutputStream(new FileOutputStream(outFile));
	  
	    byte[] buffer = new byte[Math.max(1, Math.min(65536, inFile.length()))];
	    
	    for (int count = inF.read(buffer); count != - 1; count = inF.read(buffer))
	    { 
	      outF.write(buffer, 0, count); 
	    }
	    
	    // Closing outF flushes the buffered output to the destination.
	    inF.close();
	    outF.close();
  }
}
