/*
 * Regenerates configuration files from templates. For every name in files, it reads name+".orig",
 * replaces each definition key in each line with its value, and writes the result to the name
 * itself. Definitions come from comma-separated files of name=value lines. Keys containing
 * "$I18N_" take their text from a resource bundle instead, for the locale held by the definition
 * that localeVar names. Values bound for .properties, .config and .policy files get doubled
 * backslashes, a .sas file also gets a UTF-8 copy, and any exception outside the per-file handling
 * makes process return false.
 */
package com.ralnoro.apps.javaconf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Module for substituting macros in files and then i18n'ing them.
 */
public class SubstitutionModule implements ModuleInterface
{
	/**
	 * Uses the same scheme as the substitution in RenameModule: every non-overlapping match is
	 * replaced left to right, and a null or empty search returns the input.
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
		int end = (start == -1) ? start : start + search.length();

		// contents of search string is empty, or not found, do nothing
		if (search.equals("") || (start==-1)) { //$NON-NLS-1$
			return inString;
		}

		for (int i=0; i < stringLen; i++)
		{
			if (i == start)
			{
				outString.append(replacement);

				// if not near end of string
				if (i < stringLen-1)
				{
					// The next search resumes at the end of the match, and i jumps past the
					// match's remaining characters.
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
			String filesParam = (String)params.get("files"); //$NON-NLS-1$

			Vector definitions = new Vector();
			Vector files = new Vector();

			// A null files or definitions parameter makes the tokenizer throw, and process returns
			// false.
			StringTokenizer tokenizer = new StringTokenizer(filesParam, ","); //$NON-NLS-1$
			while(tokenizer.hasMoreTokens())
			{
				files.add(tokenizer.nextToken());
			}

			tokenizer = new StringTokenizer(definitionsParam, ","); //$NON-NLS-1$
			while(tokenizer.hasMoreTokens())
			{
				definitions.add(tokenizer.nextToken());
			}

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
						if (!line.equals("") && !line.startsWith("#")) //$NON-NLS-1$ //$NON-NLS-2$
						{
							// A non-comment line without '=' makes substring throw, which ends
							// process with false before any file is written.
							int eq = line.indexOf("="); //$NON-NLS-1$
							String name = line.substring(0, eq);
							String value = line.substring(eq+1);

							if (value.startsWith("file:")) //$NON-NLS-1$
								value = substitute(value, "\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$

							// Any key ending in LOG_DIR$ gets forward slashes, whatever its prefix
							// and whether or not it starts with "file:".
							if (name.endsWith("LOG_DIR$")) //$NON-NLS-1$
								value = substitute(value, "\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$

							// A later definitions file overrides the same name from an earlier
							// one.
							substitutions.setProperty(name, value);
						}
					}
					in.close();
				}
			 	catch (IOException ioe)
			  {
			    System.err.println("ERROR: cannot open file " + definitionsFileName + "; ignoring"); //$NON-NLS-1$ //$NON-NLS-2$
			  }
			}

			// Determine locale for substitutions
			Locale locale = getLocale((String)params.get("localeVar"), substitutions);

			Enumeration filesEnum = files.elements();
			while (filesEnum.hasMoreElements())
			{
				boolean isPropertiesFile = false;
				String currentFile = (String) filesEnum.nextElement();
				System.out.println("Processing file: " + currentFile); //$NON-NLS-1$

				// These three extensions are the ones treated as formats read by the properties
				// loader.
				if (currentFile.endsWith(".properties") || //$NON-NLS-1$
						currentFile.endsWith(".config") || //$NON-NLS-1$
						currentFile.endsWith(".policy"))  //$NON-NLS-1$
				{
					isPropertiesFile = true;
				}

				try
				{
					BufferedWriter utf8Outfile = null;

					// for a ".sas" file, also write a UTF-8 copy next to it
					if(currentFile.endsWith(".sas")) //$NON-NLS-1$
					{
						// The name is cut at its first ".sas", so "run.sas" gives "run_utf8.sas".
						String utf8CurrentFile = currentFile.substring(0, currentFile.indexOf(".sas")); //$NON-NLS-1$
						utf8CurrentFile = utf8CurrentFile + "_utf8.sas"; //$NON-NLS-1$
						utf8Outfile =
							new BufferedWriter(new
									OutputStreamWriter(
											new FileOutputStream(utf8CurrentFile), "UTF-8")); //$NON-NLS-1$
					}

					// The template is opened before the output, so a missing .orig leaves
					// currentFile as it was.
					BufferedReader infile = new BufferedReader(new FileReader(currentFile+".orig")); //$NON-NLS-1$
					// FileWriter uses the platform default encoding; only the .sas copy is written
					// explicitly as UTF-8.
					BufferedWriter outfile = new BufferedWriter(new FileWriter(currentFile));

					String line;
					while ((line = infile.readLine()) != null)
					{
						// Every key is tried on every line, in hashtable order.
						Enumeration keys = substitutions.keys();
						while (keys.hasMoreElements())
						{
							String key   = (String)keys.nextElement();

							String value = substitutions.getProperty(key).trim();
							// For example, a value C:\app becomes C:\\app, which the properties
							// loader reads back as C:\app.
							if (isPropertiesFile)
							{
								// backslashes must be escaped, but only in properties files
								// since they are loaded by the properties loader
								value = substitute(value, "\\", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
							}

							// For keys containing "$I18N_", the bundle text replaces the value
							// computed above.
							value = localize(key,
									             locale,
									             (String)params.get("bundleName"), //$NON-NLS-1$
									             value);
							line = substitute(line, key, value);
						}

						// newLine writes the system line separator, so the output's line endings
						// follow the platform, not the template.
						outfile.write(line);
						outfile.newLine();

						// UTF-8 copy of a ".sas" file
						if(utf8Outfile != null)
						{
							utf8Outfile.write(line);
							utf8Outfile.newLine();
						}
					}

					infile.close();
					if(utf8Outfile != null)
					{
						utf8Outfile.close();
					}
					// Closing flushes the buffered writer; the output is complete only after this
					// point.
					outfile.close();
				}
				catch (IOException ioe)
				{
				  // Any IOException while reading or writing gets this message, and the loop moves
				  // on to the next file.
				  System.err.println("ERROR: cannot open file " + currentFile + ".orig; ignoring"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Builds a Locale from the definition that key names, falling back to English with no country
	 * when the key is null or undefined, or when the token count matches no case.
	 */
	private Locale getLocale(String key, Properties properties)
	{
		Locale locale = null;
		if (key != null)
		{
			String localeString = (String) properties.get(key);
			// This prints the raw locale string, or "null" when the definition is missing.
			System.out.println(localeString);
			if (localeString == null)
			{
				System.err.println("ERROR: no locale key found; using default of English."); //$NON-NLS-1$
			}
			else
			{
				// The string is split on underscores, so "fr_CA" gives the tokens "fr" and "CA".
				StringTokenizer tokenizer = new StringTokenizer(localeString, "_", false); //$NON-NLS-1$
				// There is room for five tokens. A sixth token throws
				// ArrayIndexOutOfBoundsException, which reaches process and makes it return false.
				String [] tokens = new String[5];

				int count = 0;
				while (tokenizer.hasMoreTokens())
				{
					tokens[count] = tokenizer.nextToken();
					count++;
				}

				// Zero or five tokens match no case, so locale stays null and the English default
				// applies.
				switch (count)
				{
				case 1:
					locale = new Locale(tokens[0], ""); //$NON-NLS-1$
					break;
				case 2:
					locale = new Locale(tokens[0], tokens[1]);
					break;
				case 3:
					locale = new Locale(tokens[0], tokens[1], tokens[2]);
					break;
				case 4:
					// With four tokens, the last two form the variant: "ja_JP_a_b" gives variant
					// "a_b".
					String variant = tokens[2] + "_" + tokens[3]; //$NON-NLS-1$
					locale = new Locale(tokens[0], tokens[1], variant);
					break;
				}
			}
		}

		if (locale == null)
			locale = new Locale("en", ""); //$NON-NLS-1$ //$NON-NLS-2$

		return locale;
	}

	private String localize(String key, Locale locale, String bundleName, String value)
	{
		try
		{
			// The full key, including its dollar signs, is the bundle key, and only keys
			// containing "$I18N_" are looked up.
			if (key.indexOf("$I18N_") != -1) //$NON-NLS-1$
			{
				ResourceBundle rb = ResourceBundle.getBundle(bundleName, locale);
				value = rb.getString(key);
			}
		}
		catch (Exception e)
		{
			// A missing bundle or key, or a null bundleName, is printed here, and the value passed
			// in is returned unchanged.
			System.out.println("Error: " + e.getMessage()); //$NON-NLS-1$
		}

		return value;
	}
}
