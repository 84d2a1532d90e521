package com.galletro.osmetrics;

import com.galletro.common.util.Getopt;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

// Description: This is a test class to verify connectivity to the OSMetrics library.
//


public class TestOSMetrics
{

	// Some global variables
	public static final String OS_NAME    		  		 = System.getProperty("os.name");
	public static final String NEWLINE  		  		 = System.getProperty("line.separator");
	public static final String FILE_SEPARATOR		   	 = System.getProperty("file.separator");

	/**
	 * Static so the handle is shared by every TestOSMetrics instance. stop() sets it back to null.
	 */
	private static OSMetricsImpl m_osMetrics 			 = null;
	/**
	 * Once this is true, getOSMetrics will not reacquire the instance, so metric calls made after
	 * stop() do nothing.
	 */
	private static boolean       m_isClosed				 = false;				// OSMetrics has not been closed yet

	/**
	 * Loads and initializes only the first time. The initLibrary result is only printed; if it is
	 * false, later calls return empty values.
	 */
	public TestOSMetrics()
	throws RemoteException {
		if (m_osMetrics == null)
		{
			m_osMetrics = OSMetricsImpl.getInstance();
			if (m_osMetrics != null)
			{
				boolean initialized = false;

				System.out.println("osmetrics.dll successfully loaded.");

				initialized = m_osMetrics.initLibrary();

				System.out.println("osmetrics initialized: " + initialized);
			}
			else
				System.out.println("osmetrics.dll was not successfully loaded.");
		}
	}

	// Query variables
	private static boolean m_doPoll		 	             = false;			// whether or not to poll metrics
	private static boolean m_doForever    			     = false;			// whether to poll the metrics forever
	/**
	 * A value of 0 means poll forever (see main). A negative value, or a value of 0 with polling
	 * disabled, means no polls at all.
	 */
	private static int     m_polls			 		     = 3;				// number of times to retrieve metrics
	private static boolean m_help                        = false;           // if the help option is specified
	private static boolean m_all                         = false;           // if the all option is specified
	private static boolean m_general                     = false;           // if the general option is specified
	private static boolean m_cpu						 = false;			// if the cpu option is specified
	private static boolean m_memory						 = false;			// if the memory option is specified
	private static boolean m_filesystem					 = false;			// if the filesystem option is specified
	private static boolean m_disk						 = false;			// if the disk option is specified
	private static String  m_pid						 = null;			// the process Id to query
	private static String  m_kill						 = null;	    	// the process Id to kill
	private static String  m_host						 = null;	  		// the host name to query
	private static String  m_invalidArgs			     = "";              // remember any unknown arguments

	// These are the short option identifiers
	static final int OPT_HELP       		= 0;
	static final int OPT_ALL          		= 1;
	static final int OPT_GENERAL		    = 2;
	static final int OPT_CPU     			= 3;
	static final int OPT_MEMORY     		= 4;
	static final int OPT_FILESYSTEM 		= 5;
	static final int OPT_DISK  				= 6;
	static final int OPT_PID  				= 7;
	static final int OPT_KILL  				= 8;
	static final int OPT_POLLS      		= 9;
	static final int OPT_HOST				= 10;
	/**
	 * Handled below as an unrecognized argument and collected into m_invalidArgs.
	 */
	static final int UNKOPT 				= 63;

	// Time Constants
	private static final int SECONDS_IN_MINUTE = 60;
	/**
	 * 60 * 60 = 3600, and 24 * 3600 = 86400.
	 */
	private static final int SECONDS_IN_HOUR = 3600;
	private static final int SECONDS_IN_DAY = 86400;
	private static final int MILLISECONDS_IN_SECOND = 1000;
	private static final int MINUTES_IN_HOUR = 60;
	private static final int HOURS_IN_DAY = 24;

	private static void usage()
	{
		String usage = "java -DInstall.Dir=$DLC com.galletro.osmetrics.TestOSMetrics [options]" + NEWLINE +
	                   "-help             Print usage." + NEWLINE +
	                   "-all              Retrieve metrics for all known system types." + NEWLINE +
	                   "-general          Retrieve only general metrics such as OS name, version, number of CPU's, etc." + NEWLINE +
					   "-cpu              Retrieve metrics for all CPUs." + NEWLINE +
					   "-memory           Retrieve Memory metrics." + NEWLINE +
					   "-filesystem       Retrieve metrics for all filesystems." + NEWLINE +
					   "-disk             Retrieve metrics for all disks." + NEWLINE +
					   "-pid <pid>        Retrieve metrics for the specified process id." + NEWLINE +
					   "-kill <pid>       Kill the specified process id." + NEWLINE +
					   "-polls <n>        Number of times to poll (default 3)." + NEWLINE +
					   "-host <name>      Return the IP addresses of the named host." + NEWLINE;
		System.out.println(usage);
	}

	/********************************************************************
	 * This method is used to read in the command line parameters and it
	 * sets the appropriate global variables accordingly.
	 ********************************************************************/
	private static void processCommandLineArguments(String args[])
	{
		int			opt;

		/* for the List objects below, notice that the last one will match either
		 * a long or short option that begins with a hyphen.  There will only be one,
		 * so this will always be the one that is added as a failsafe.  Also, this
		 * MUST be the last one in the list so that other options are matched first
		 * against the list of legitimate options.
         */
		Getopt.GetoptList listo[] = {
			new Getopt.GetoptList("help"    , OPT_HELP     ),
			new Getopt.GetoptList("all"     , OPT_ALL      ),
			new Getopt.GetoptList("general" , OPT_GENERAL  ),
			new Getopt.GetoptList("cpu" 	, OPT_CPU      ),
			new Getopt.GetoptList("memory"	, OPT_MEMORY   ),
			new Getopt.GetoptList("filesystem", OPT_FILESYSTEM),
			new Getopt.GetoptList("disk"	, OPT_DISK 	   ),
			new Getopt.GetoptList("pid:"	, OPT_PID      ),
			new Getopt.GetoptList("kill:"	, OPT_KILL 	   ),
			new Getopt.GetoptList("polls:"	, OPT_POLLS    ),
			new Getopt.GetoptList("host:"	, OPT_HOST     ),
            new Getopt.GetoptList(""       , 0            )
		};

		// loop until no more arguments to process
		Getopt getopt = new Getopt(args);

		// The loop stops when getOpt returns -1.
		while((opt = getopt.getOpt(listo)) != -1)
		{
			switch(opt)
			{
				case OPT_HELP:
					m_help = true;
					break;
				case OPT_ALL:
					m_all = true;
					m_doPoll = true;
					break;
				case OPT_GENERAL:
					m_general = true;
					break;
				case OPT_CPU:
					m_cpu = true;
					m_doPoll = true;
					break;
				case OPT_MEMORY:
					m_memory = true;
					m_doPoll = true;
					break;
				case OPT_FILESYSTEM:
					m_filesystem = true;
					m_doPoll = true;
					break;
				case OPT_DISK:
					m_disk = true;
					m_doPoll = true;
					break;
				case OPT_PID:
					m_pid = getopt.getOptArg();
					m_doPoll = true;
					break;
				case OPT_KILL:
					m_kill = getopt.getOptArg();
					break;
				case OPT_POLLS:
					try
					{
						// A non-numeric value falls back to the default of 3.
						m_polls = Integer.parseInt(getopt.getOptArg());
					}
					catch (Exception e)
					{
						m_polls = 3;
					}
					break;
				case OPT_HOST:
					m_host = getopt.getOptArg();
					break;
				case UNKOPT:
					// The offending text is read from args at the parser's current index.
					String optArg =  args[getopt.getOptInd()];

					m_invalidArgs += optArg + " ";
					break;
			}
		}

		// Invalid arguments take precedence over -help: the program exits with status 1 before the
		// help flag is checked.
		if (m_invalidArgs.length() > 0)
		{
			System.out.println("Invalid args: " + m_invalidArgs);
			usage();
			System.exit(1);
		}
		else if (m_help)
		{
			usage();
			System.exit(0);
		}
	}

	private OSMetricsImpl getOSMetrics() {
		if (m_osMetrics == null && !m_isClosed)
		{
			m_osMetrics = OSMetricsImpl.getInstance();
			m_osMetrics.initLibrary();
		}
		return (m_osMetrics);
	}

	private void stop()
	{
		if (m_osMetrics != null)
		{
			m_osMetrics.closeLibrary();
			m_osMetrics = null;
			m_isClosed = true;
		}
	}

	private Vector getSystemTypes(String objectType)
	{
		// Every instance of the type is added to the shared query m_key, so the query must already
		// be open.
		Vector instances = m_osMetrics.getObjectInstanceStrings(objectType);

		for (int i=0; i<instances.size(); i++)
		{
			String instance = (String)instances.elementAt(i);
			System.out.println("Adding " + objectType + "." + instance);
			m_osMetrics.addQueryElement(m_key, objectType, instance);
		}
		return (instances);
	}

	/**
	 * Example: 90061 seconds gives 1 day (86400), then 1 hour from the 3661 left, then 1 minute
	 * from 61, leaving 1 second.
	 */
	private static String formatUpTime(long seconds)
	{
		long       uptime  = 0;
		long	   days = 0;
	    long	   hours = 0;
	    long	   minutes = 0;

		uptime  = (seconds);
		days = uptime / SECONDS_IN_DAY;
		uptime -= days *  SECONDS_IN_DAY;
		hours = uptime / SECONDS_IN_HOUR;
		uptime -= hours * SECONDS_IN_HOUR;
		minutes = uptime / SECONDS_IN_MINUTE;
		uptime -= minutes * SECONDS_IN_MINUTE;

		String upTime = "Days: " + days + ", Hours: " + hours + ", Mins: " + minutes + ", Secs: " + uptime;

		return (upTime);
	}
	
	/**
	 * Stays -1 until createAquery opens the query.
	 */
	int m_key = -1;
	
	private void createAquery()
	{
		// Get a reference to the OS metrics object
		m_osMetrics = getOSMetrics();

		if (m_osMetrics != null)
		{
			// Retrieve the general metrics
			if (m_all || m_general)
			{
				String hostName = m_osMetrics.getHostName();

				System.out.println("OSMetrics version: " + m_osMetrics.getOSMetricsVersion());
				System.out.println("Host name: " + hostName);
				System.out.println("OS name: " + m_osMetrics.getOSName());
				System.out.println("OS version: " + m_osMetrics.getOSVersion());
				System.out.println("CPU's: " + m_osMetrics.getNumberOfProcessors());
				System.out.println("Memory page size: " + m_osMetrics.getMemoryPageSize());
			
				String uptime = "Unknown";
				try
				{
					uptime = formatUpTime(m_osMetrics.getUpTime());
				}
				catch (Exception e)
				{
					// Ignore any exceptions
				}
				System.out.println("Up time: " + uptime);
			
				Vector ipList = m_osMetrics.getIPAddressStrings();
				
				for (int i=0; i<ipList.size(); i++)
					System.out.println(hostName + " IP address: " + ipList.elementAt(i));
			}

			if (m_host != null)
			{
				Vector ipList = m_osMetrics.getIPAddressStrings(m_host);
				for (int i=0; i<ipList.size(); i++)
					System.out.println(m_host + " IP address: " + ipList.elementAt(i));
			}

			// The query must be open before the elements below are added to it.
			m_key = m_osMetrics.openQuery();

			if (m_all || m_memory)
				getSystemTypes("MEMORY");
			if (m_all || m_cpu)
				getSystemTypes("CPU");
			if (m_all || m_filesystem)
				getSystemTypes("FILESYSTEM");
			if (m_all || m_disk)
				getSystemTypes("DISK");
			if (m_pid != null)
			{
				System.out.println("Adding pid " + m_pid);
				m_osMetrics.addQueryElement(m_key, "PROCESS", m_pid);
			}

			// Runs once during setup. -kill does not set m_doPoll, so on its own it causes no
			// polling.
			if (m_kill != null)
			{
				System.out.println("Killing pid " + m_kill);
				if (m_osMetrics.killProcessInstance(m_kill))
					System.out.println("Process id successfully killed");
				else
					System.out.println("Process id kill failed");
			}
		}
	}

	private void collectDataFromQuery()
	{
		m_osMetrics = getOSMetrics();

		if (m_osMetrics != null)
		{
			// Data must be collected before either property set is read for this key.
			if (m_osMetrics.collectQueryData(m_key))
			{
				Properties queryProperties = m_osMetrics.getFormattedQueryProperties(m_key);
				Enumeration keys = queryProperties.propertyNames();
				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					System.out.println(key + " = " + queryProperties.getProperty(key));
				}
				
				queryProperties = m_osMetrics.getStringQueryProperties(m_key);
				keys = queryProperties.propertyNames();
				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					System.out.println(key + " = " + queryProperties.getProperty(key));
				}
			}
		}
	}

	/*****************************************************************************
	 * This method is used to launch the application.
	 *****************************************************************************/
	public static void main(String[] args) throws RemoteException
	{
		processCommandLineArguments(args);
		TestOSMetrics oSMetrics = new TestOSMetrics();
		oSMetrics.createAquery();
		
		// Any exception, including an interrupted sleep, ends polling and still reaches stop().
		try
		{
			int poll = 1;
			// -polls 0 means poll until interrupted, with 5 seconds between polls.
			m_doForever = (m_polls == 0);

			// Only -all, -cpu, -memory, -filesystem, -disk and -pid set m_doPoll. -general, -host
			// and -kill alone print once and skip this loop.
			for (int i=0; m_doPoll && (i<m_polls || m_doForever); i++)
			{
				// There is no delay before the first poll.
				if (i > 0)
					Thread.sleep(5000);
				System.out.println();
				System.out.println("Poll #" + poll);
				System.out.println();
				oSMetrics.collectDataFromQuery();
				poll++;
			}
		}
		catch (Exception e)
		{
			// Ignore any exceptions
		}
				
		oSMetrics.stop();
		oSMetrics.collectDataFromQuery();
		
		// Exits explicitly with status 0 once the library has been closed.
		System.exit(0);
	}
}
