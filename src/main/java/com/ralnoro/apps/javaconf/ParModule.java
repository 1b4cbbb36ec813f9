package com.ralnoro.apps.javaconf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Module for creating par files from portlet directories.
 */
public class ParModule implements ModuleInterface
{
	/**
	 * Creates a par file from all the contents of a directory.
	 * 
	 * @param parFileName The name of the output par file to be created. (input)
	 * @param directoryName The name of the directory containing all the files to be part of the
	 *				PAR file. (input)
	 */
	private void makePar(String parFileName, String directoryName) 
			throws IOException, FileNotFoundException
		{
			// A missing portlet directory is skipped silently and no par file is written.
			File topFile = new File(directoryName);

			if (topFile.exists())
			{
				JarOutputStream jos = new JarOutputStream(new FileOutputStream(parFileName));
				// Entry names are relative to the parent, so each entry starts with the portlet
				// directory's own name.
				recurseFiles(topFile.getParent(), topFile, jos);
				jos.close();
			}
		}
	
		/**
		 * Adds all the files in a directory (including all subdirectories) to a PAR. 
		 * 
		 * @param rootName The name of the directory relative to which the name of the files
		 * 			added to the directory will be computed. (input)
		 * @param file The file to add.  If this is a directory, contents of the directory will
		 * 			be added. (input)
		 * @param zos Output stream to which to output the contents of the zip file (input)
		 */
		private void recurseFiles(String rootName, File file, ZipOutputStream zos) 
			throws IOException, FileNotFoundException
		{
			if ( !file.isDirectory() ) 
			{
				byte[] buf = new byte[1024];

					String entryName = file.toString();
					entryName = entryName.replace('\\', '/');
					if (rootName != null)
						entryName =	entryName.substring(rootName.length()+1);
					
					// Any file named portlet.xml, at any depth, is stored under the single
					// root name "portlet.xml".
					if (entryName.endsWith("/portlet.xml"))
						entryName = "portlet.xml";
					
					ZipEntry zipEntry = new ZipEntry(entryName);

					FileInputStream fin 	= new FileInputStream(file);
					BufferedInputStream in	= new BufferedInputStream(fin);

					zos.putNextEntry(zipEntry);

					int read = 0;
					// read returns -1 at end of stream; 0 is only written as an empty chunk.
					while( (read = in.read(buf)) >= 0 )
						zos.write(buf, 0, read);

					in.close();
					zos.closeEntry();
			} 
			else 
			{
				String [] fileNames = file.list();

				if (fileNames != null)
				{	
					for (int i = 0; i < fileNames.length; i++) 
						recurseFiles(rootName, new File(file, fileNames[i]), zos);
				}
			}
	}

		
	/**
	 * Each entry of portletsDir becomes parfilesDir/<entry>.par; the first failure stops the rest
	 * and returns false.
	 */
	public boolean process(Map params)
	{
		try
		{
			String portletsDir = (String)params.get("portletsDir"); //$NON-NLS-1$
			String parfilesDir = (String)params.get("parfilesDir"); //$NON-NLS-1$
			
			File topFile = new File (portletsDir);
			if (topFile.isDirectory())
			{
				String [] portletDirs = topFile.list();
				
				if (portletDirs != null)
				{
					// For each portlet
					for (int i=0; i < portletDirs.length; i++) 
					{
						makePar(
						  parfilesDir + File.separator + portletDirs[i] + ".par",  
						  portletsDir + File.separator + portletDirs[i]
						);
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
}
