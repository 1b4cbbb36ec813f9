package com.ralnoro.apps.javaconf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Module for creating war files from directories.
 */
public class WarModule implements ModuleInterface
{
	/**
	 * Creates an WAR file from all the contents of a directory.
	 * 
	 * @param warFileName The name of the output war file to be created. (input)
	 * @param directoryName The name of the directory containing all the files to be part of the
	 *				WAR file. (input)
	 */
	private void makeWar(String warFileName, String directoryName) 
		throws IOException, FileNotFoundException
	{
		// A missing source directory writes no war file and still counts as success.
		File topFile = new File(directoryName);
		
		if (topFile.exists())
		{
			// The empty Manifest still makes JarOutputStream write a META-INF/MANIFEST.MF entry
			// first.
			JarOutputStream jos = new JarOutputStream(
			  new FileOutputStream(warFileName), new Manifest());
			// The root is the directory itself, so entry names leave out its name, e.g.
			// "WEB-INF/web.xml".
			recurseFiles(topFile.toString(), topFile, jos);
			jos.close();
		}
	}


	/**
	 * Adds all the files in a directory (including all subdirectories) to a WAR. 
	 * 
	 * @param rootName The name of the directory relative to which the name of the files
	 * 			added to the directory will be computed. (input)
	 * @param file The file to add.  If this is a directory, contents of the directory will
	 * 			be added. (input)
	 * @param zos Output stream to which to output the contents of the zip file (input)
	 */
	private void recurseFiles(String rootName, File file, ZipOutputStream zos) throws IOException, FileNotFoundException
	{
		if ( !file.isDirectory() ) // base case
		{
			// a single file
			byte[] buf = new byte[1024];

			String entryName = file.toString();
			entryName = entryName.replace('\\', '/');
			if (rootName != null)
				entryName = entryName.substring(rootName.length()+1);

			ZipEntry zipEntry = new ZipEntry(entryName);
			FileInputStream fin 	= new FileInputStream(file);
			BufferedInputStream in	= new BufferedInputStream(fin);

			zos.putNextEntry(zipEntry);

			int read = 0;
			while( (read = in.read(buf)) >= 0 )
				zos.write(buf, 0, read);

			in.close();
			zos.closeEntry();
		}
		else  // directory
		{
			String [] fileNames = file.list();
			
			if (fileNames != null)
			{
				for (int i = 0; i < fileNames.length; i++)
					recurseFiles(rootName, new File(file, fileNames[i]), zos);
			}
		}
	}

	
	public boolean process(Map params)
	{
		try
		{
			String warFileName = (String)params.get("warfile"); //$NON-NLS-1$
			String directoryName = (String)params.get("directory"); //$NON-NLS-1$
			makeWar(warFileName, directoryName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
