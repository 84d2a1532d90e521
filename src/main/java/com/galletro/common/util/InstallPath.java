package com.galletro.common.util;

import java.io.File;

/**
 * Resolves file names in the install folder that the system property Install.Dir names.
 */
public class InstallPath
{
	private File installDir;

	/**
	 * Throws IllegalStateException when Install.Dir is not set.
	 */
	public InstallPath()
	{
		String dir = System.getProperty("Install.Dir");
		if (dir == null)
			throw new IllegalStateException("Install.Dir is not set");
		installDir = new File(dir);
	}

	/**
	 * Returns the absolute path of name in the install folder.
	 */
	public String fullyQualifyFile(String name)
	{
		return (new File(installDir, name).getAbsolutePath());
	}
}
