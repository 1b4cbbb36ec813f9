/*
 * Copies files into destination directories whose paths come from macros in properties files.
 * process resolves each destination macro, creates that directory, and pairs it by position with a
 * token from sourceFiles. The token "ALL" copies the whole source tree through the recursive
 * copyDirFiles. Any other token names a list file inside sourceDir, which getSourceFileNameList
 * reads and copyFiles copies entry by entry. Every byte copy goes through copyFile; a failed file
 * is printed and skipped, while an exception in process itself makes it return false.
 */
package com.ralnoro.apps.javaconf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Module for copying files.
 */
public class CopyModule implements ModuleInterface
{
	public boolean process(Map params)
	{
		try
		{
			String propsFileName = (String)params.get("propsFileName"); //$NON-NLS-1$
			String sourceDir     = (String)params.get("sourceDir"); //$NON-NLS-1$
			String sourceFiles   = (String)params.get("sourceFiles"); //$NON-NLS-1$
			String destDirMacros = (String)params.get("destDirMacros"); //$NON-NLS-1$
			
			// The merged Properties from one or more comma-separated files must store destination
			// entries under keys written as $NAME$, because that is the form looked up below.
			Properties macros = PropReaderUtil.readProps(propsFileName);
			// A null destDirMacros makes StringTokenizer throw, which the catch below turns into a
			// false result.
			StringTokenizer destDirTokenizer  = new StringTokenizer(destDirMacros, ","); //$NON-NLS-1$
			StringTokenizer sourceFileTokenizer = null;
			if (sourceFiles != null)
				sourceFileTokenizer = new StringTokenizer(sourceFiles, ","); //$NON-NLS-1$
			
			while (destDirTokenizer.hasMoreElements())
			{
				// Each token is trimmed and wrapped in dollar signs, so "WEB_DIR" looks up
				// "$WEB_DIR$". An undefined macro gives a null path, and the exception it causes
				// in createDir ends the whole run with false.
				String destDir = (String)macros.get("$" + ((String)destDirTokenizer.nextElement()).trim() + "$"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				
				String nextSource = null;
				if (sourceFiles != null)
				{
					try
					{
						// With destDirMacros "A,B,C" and sourceFiles "ALL,list.txt", $A$ gets the
						// whole tree and $B$ gets the files named in list.txt. For $C$ the tokens
						// have run out, so this catch leaves nextSource null.
						nextSource = ((String)sourceFileTokenizer.nextElement()).trim();
					}
					catch (NoSuchElementException e)
					{
					}
				}
					
				// The directory is created even when no source token is paired with it.
				createDir(destDir);
										
				if (nextSource != null)
				{
					if ("ALL".equals(nextSource)) //$NON-NLS-1$
					{
						// copy all files
						copyDirFiles(sourceDir, destDir);
					}
					else
					{
						// copy the files listed in the named file
						copyFiles(nextSource, sourceDir, destDir);
					}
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
	 * Copy all files in directory to new directory.
	 */		
	private void copyDirFiles(String srcDir, 
													  String destDir)
	{
		File srcDirFile  = new File(srcDir);
		
		createDir(destDir);
					
		// listFiles returns null when srcDir is not a readable directory, and then nothing is
		// copied.
		File[] files = srcDirFile.listFiles();
		if (files != null)
		{
			for (int i=0; i < files.length; i++)
			{
				String srcFileName = 
				  srcDir  + File.separator + files[i].getName();
				String destFileName = 
					destDir + File.separator + files[i].getName();
					
				if (files[i].isDirectory())
				{
					// Each recursive call begins with createDir, so the mirrored subdirectory
					// exists before its files are written.
					copyDirFiles(srcFileName, destFileName);
				}
				else
				{
					try
					{
						copyFile(srcFileName, destFileName);
					}
					catch (Exception e)
					{
						System.out.println(e);
					}
				}
			}
		}
	}
	
	
	private void createDir(String str)
	{
		File f = new File(str);
		
		// mkdirs returns false when the directory already exists or cannot be made, so the message
		// appears only on real creation. A failure surfaces later, when writes into the directory
		// fail.
		boolean success = f.mkdirs();
			
		if (success) 
		{// Directory did not exist and was created
			System.out.println("Created " + str); //$NON-NLS-1$
		} 
	}
	
	
	private void copyFiles(String fileContainingList, 
												 String srcDir, 
												 String destDir) throws IOException
	{
		File srcDirFile  = new File(srcDir);
		File destDirFile = new File(destDir);
		
		// Copying a directory onto itself is skipped, because opening the FileOutputStream would
		// truncate each source file before it is read.
		if (srcDirFile.getCanonicalPath().equals(destDirFile.getCanonicalPath()))
			return;
		
		// A missing source directory only warns; the list file inside it then cannot be opened, so
		// the list comes back empty.
		if (!srcDirFile.exists())
			System.out.println("Warning: source dir: " + srcDir + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
		
		List sourceFileNameList = getSourceFileNameList(fileContainingList, srcDir);
			
		for (int i=0; i < sourceFileNameList.size(); i++)
		{
			String nextFileToCopy = (String)sourceFileNameList.get(i);
			
			String srcFileName = srcDir + File.separator + nextFileToCopy;
			// List entries are relative to both directories. An entry with subdirectories needs
			// those directories to exist already under destDir.
			String destFileName = destDir + File.separator + nextFileToCopy;
						
			try
			{
				copyFile(srcFileName, destFileName);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}
	}
	
	
  private List getSourceFileNameList(String fileContainingList, 
																		 String sourceDir) throws IOException
	{
		List sourceFileNameList = new ArrayList();
		// The list file is resolved inside sourceDir, not against the working directory.
		File fileWithList = 
		  new File(sourceDir + File.separator + fileContainingList);
			
		BufferedReader fileWithListReader = null;
		try
		{
			fileWithListReader = new BufferedReader(new FileReader(fileWithList));
			String lineFromFile = null;
			while ((lineFromFile = fileWithListReader.readLine()) != null)
			{
				// Lines are trimmed and blank ones dropped, so entries may be indented or
				// separated by empty lines.
				String sourceFile = lineFromFile.trim();
				if (sourceFile.length() > 0)
					sourceFileNameList.add(sourceFile);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// A missing list file is printed and yields an empty list, so nothing is copied for
			// that destination.
			fnfe.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			if (fileWithListReader != null)
			{
				try
				{
					fileWithListReader.close();
				}
				catch (IOException ioe2)
				{
				}
			}
		}
		
		// After a read error, the names read up to that point are still returned.
		return sourceFileNameList;
	}
			
	
	private void copyFile(String fromFile, String toFile) throws IOException, FileNotFoundException
	{
  	// copy the files as binary
		BufferedInputStream inF = new BufferedInputStream(new FileInputStream(fromFile));
		BufferedOutputStream outF =	new BufferedOutputStream(new FileOutputStream(toFile));
		
    byte[] buffer = new byte[Math.max(1, Math.min(65536, fromFile.length()))];
    // read returns -1 only at end of stream, so every chunk of count bytes is written unchanged,
    // with no charset decoding.
    for (int count = inF.read(buffer); count != - 1; count = inF.read(buffer))
    { 
      outF.write(buffer, 0, count); 
    }
    // Closing outF flushes its buffer; the last bytes reach the file only at this point.
    inF.close();
    outF.close();
  }
 		
}
