package com.galletro.common.util;

/**
 * Command line parser. Each argument "-name" is matched against the names of a GetoptList array
 * in order; a name ending in ':' takes the next argument as its value. The last entry, with the
 * empty name, is the failsafe: any other argument, and an option whose value is missing, gives '?'.
 */
public class Getopt
{
	private String[] args;
	private int next = 0;
	private int optInd = -1;
	private String optArg = null;

	public static class GetoptList
	{
		String name;
		int id;

		public GetoptList(String name, int id)
		{
			this.name = name;
			this.id = id;
		}
	}

	public Getopt(String[] args)
	{
		this.args = args;
	}

	/**
	 * Returns the id of the entry that the next argument matches, '?' for an unknown or incomplete
	 * argument, or -1 when no argument is left.
	 */
	public int getOpt(GetoptList[] list)
	{
		if (next >= args.length)
			return (-1);
		optInd = next;
		optArg = null;
		String arg = args[next++];
		if (! arg.startsWith("-"))
			return ('?');
		for (int i = 0; i < list.length; i++)
		{
			String name = list[i].name;
			boolean hasArg = name.endsWith(":");
			if (hasArg)
				name = name.substring(0, name.length() - 1);
			if (name.length() == 0 || ! arg.substring(1).equals(name))
				continue;
			if (! hasArg)
				return (list[i].id);
			if (next >= args.length)
				return ('?');
			optArg = args[next++];
			return (list[i].id);
		}
		return ('?');
	}

	/**
	 * The value of the option just returned.
	 */
	public String getOptArg()
	{
		return (optArg);
	}

	/**
	 * The index in args of the argument just returned.
	 */
	public int getOptInd()
	{
		return (optInd);
	}
}
