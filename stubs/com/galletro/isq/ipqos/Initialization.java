package com.galletro.isq.ipqos;

import java.io.File;

/**
 * Stand-in for the embedding product's path resolver, which OSMetricsImpl tries by reflection when
 * InstallPath fails. It resolves names in the working directory. Compiled as a test source only.
 */
public class Initialization
{
	public Initialization()
	{
	}

	public String fullyQualifyFile(String name)
	{
		return (new File(name).getAbsolutePath());
	}
}
