package com.galletro.osmetrics;

import com.galletro.common.log.ProLog;
import com.galletro.common.util.InstallPath;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

/**
 * Single JNI wrapper. The native methods below are bound only once System.load succeeds in the
 * static block, so every public call checks libraryInitialized first. Without it, a call returns
 * an empty, zero, false or null value instead of reaching native code. The order of use is: class
 * load, getInstance, initLibrary, the query calls, and then closeLibrary.
 */
public class OSMetricsImpl implements IOSMetrics
{

	// there is only one instance of OSMetrics, created by getInstance()
	static OSMetricsImpl instance = null;

	/**
	 * These flags are static so the static block can set them before any instance exists. The
	 * instance methods only read them.
	 */
	static boolean    libraryLoaded = false;
	static boolean    libraryInitialized = false;

	/**
	 * Only osmetricsName is loaded here. amsprivName is just resolved to a full path and handed to
	 * jniInitLibrary.
	 */
	static String    osmetricsName = "osmetrics.dll";
	static String    osmetricsLocation = null;
    static String	 amsprivName = "_amspriv";
    static String	 amsprivLocation = null;
	/**
	 * Filled on the first getOSMetricsVersion call. Null means it has not been fetched yet.
	 */
	static String    osmetricsVersion = null;


	/**
	 * Static block for one time initialization when the OSMetrics library is loaded
	 * Attempts to load the osmetrics library via InstallPath
	 * or Initialization.java using reflection
	 */
	static
	{
		// Each attempt keeps its own failure so that both can be logged. lastError decides which
		// message id is used.
		Throwable installPathError = null;
		Throwable reflectionError = null;
		Throwable lastError = null; // the last error to happen while initializing

		try
		{

			// Failures here include Errors such as UnsatisfiedLinkError, so the catch below takes
			// Throwable.
			InstallPath installPath = new InstallPath();

			  // Build the full path to the library
               osmetricsLocation = installPath.fullyQualifyFile(osmetricsName);   
               amsprivLocation  = installPath.fullyQualifyFile(amsprivName);
               
			// attempt to load entire library
			//
			System.load(osmetricsLocation);
			libraryLoaded = true;
		}
		catch (Throwable t)
		{
			lastError = t;
			installPathError = t;
		}

		// If it did not work try the Initialization class via reflection
		try
		{
        // The fallback runs only if the first attempt failed. It replaces both paths, so
        // amsprivLocation is resolved by the same resolver as the library that gets loaded.
        if (! libraryLoaded)
             {

               // Build the full path to the library
              	Class c = Class.forName("com.galletro.isq.ipqos.Initialization");
				Object o = c.newInstance();
 				Method m = c.getDeclaredMethod("fullyQualifyFile", new Class[]{String.class});
               
			   osmetricsLocation = (String)m.invoke(o, new Object[]{osmetricsName});
			   amsprivLocation = (String)m.invoke(o, new Object[]{amsprivName});    

               System.load(osmetricsLocation);
			     
               libraryLoaded = true;
              }
		}
		catch(Throwable t)
		{
			lastError = t;
			reflectionError = t;
		}

		// issue an error for the last library not found
		if ((! libraryLoaded) && (null != lastError))
		{
			// The logged message id depends on the runtime type of the last failure.
			if (lastError instanceof SecurityException)
			{
				ProLog.logX(
					installPathError, ProLog.format(7020267394140481660L));
				ProLog.logX(
						reflectionError, ProLog.format(7020267394140481660L));
			}
			else if (lastError instanceof Exception)
			{
				ProLog.logX(
						installPathError, ProLog.format(7020267394140481659L));
				ProLog.logX(
						reflectionError, ProLog.format(7020267394140481659L));
			}
			if (lastError instanceof UnsatisfiedLinkError)
			{
				ProLog.logX(
						installPathError, ProLog.format(7020267394140481658L));
				ProLog.logX(
						reflectionError, ProLog.format(7020267394140481658L));
			}
		}  
		else 
		{
			ProLog.logd("OSMetrics", "The OSMetrics library loaded: " +osmetricsLocation);
		}
	}

	/**
	 * Metod to create or return the one instance of the OSMetricsImpl class
	 *
	 * @return OSMetricsImpl
	 */
	public static OSMetricsImpl getInstance()
	{
		if (instance == null)
		{
			instance = new OSMetricsImpl();
			ProLog.logd("OSMetrics", "OSMetrics library version: " + instance.getOSMetricsVersion());
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way to create the object.
	 */
	private OSMetricsImpl()
	{
        
	}

	/**
	 * Method to determine if the OSMetrics library packaged in the class were successfully loaded
	 *
	 * @return boolean = true if the osmetrics library was loaded successfully, false if not
	 */
	public boolean isLoaded()
	{
		return (libraryLoaded);
	}

	/**
	 * Method to determine if the OSMetrics library packaged in the class were successfully initialized
	 *
	 * @return boolean = true if the osmetrics library was initialized successfully, false if not
	 */
	public boolean isInitialized()
	{
		return (libraryInitialized);
	}

	/**
	 * This method initializes the library so that it is ready for use.
	 */
	public boolean initLibrary()
	{
		// jniInitLibrary is only reachable once System.load has succeeded; before that the native
		// method is unbound. The result gates every other public call.
		if (libraryLoaded)
			libraryInitialized = jniInitLibrary(amsprivLocation);
		else
			libraryInitialized = false;
		return libraryInitialized;
	}
	
	
	/**
	 * This method closes the library and frees up any resources that have been previously allocated.
	 */
	public synchronized void closeLibrary()
	{
		// Without a loaded library the native method is unbound, so the call is skipped.
		if (! libraryLoaded)
			return;
		jniCloseLibrary();
	}
	
	/**
	 * This method gets a list of the Host IP Address of the current default host.
	 * If the host has more than one Internet card there will be more than one host IP address
	 */
	public Vector getIPAddressStrings()
	{
		// A null host name asks the native side for the current default host.
		return(getIPAddressStrings(null));
	}
	
	/**
	 * This method gets a list of the Host IP Address of the specified host.
	 * If the host has more than one Internet card there will be more than one host IP address
	 */
	public Vector getIPAddressStrings(String hostName)
	{
		// Never returns null. The native call fills this Vector in place, and it stays empty when
		// the library is not initialized.
		Vector addresses = new Vector();
		if (libraryInitialized)
			jniGetIPAddressStrings(addresses, hostName);
		return(addresses);
	}
	
	/**
	 * This method gets the Host name of the current default host.
	 */
	public String getHostName()
	{
		if (! libraryInitialized)
			return ("");
		return(jniGetHostName());
	}
	
	/**
	 * This method gets the OS name of the current default host.
	 */
	public String getOSName()
	{
		if (! libraryInitialized)
			return ("");
		return(jniGetOSName());
	}
	
	/**
	 * This method gets the OS version info of the current default host.
	 */
	public String getOSVersion()
	{
		if (! libraryInitialized)
			return ("");
		return(jniGetOSVersion());
	}

	/**
	 * This method gets the OSMetrics version info.
	 */
	public String getOSMetricsVersion()
	{
		// Unlike the other getters, this one does not check libraryInitialized. The native call
		// needs the library loaded, so it gives "" until then; its result is cached for the life
		// of the class.
		if (! libraryLoaded)
			return ("");
		if (osmetricsVersion == null)
			osmetricsVersion = jniGetOSMetricsVersion();
		return(osmetricsVersion);
	}
	
	/**
	 * This method gets the number of processors available to the current default host.
	 */
	public long getNumberOfProcessors()
	{
		if (! libraryInitialized)
			return(0);
		return(jniGetNumberOfProcessors());
	}
	
	/**
	 * This method gets the memory page size of the current default host.
	 */
	public long getMemoryPageSize()
	{
		if (! libraryInitialized)
			return(0);
		return(jniGetMemoryPageSize());
	}
	
	/**
	 * This method gets the up time of the current default host.
	 */
	public long getUpTime()
	{
		if (! libraryInitialized)
			return(0);
		return(jniGetUpTime());
	}
	
	/**
	 * This method opens a new query on the system and returns a key of the query if
	 * the open was successful or a value that is less than 0 if the open was unsuccessful.
	 */
	public synchronized int openQuery()
	{
		if (! libraryInitialized)
			return 0;
		return(jniOpenQuery());
	}
	
	/**
	 * Closes an active open query already opened by openQuery().
	 */
	public synchronized boolean closeQuery(int queryKey)
	{
		if (! libraryInitialized)
			return false;
		return(jniCloseQuery(queryKey));
	}
	
	/**
	 * This method will return a list of all the object types that are available on the system.
	 *
	 * @return Vector = list of the available object types
	 */
	public synchronized Vector getObjectStrings()
	{
		Vector objects = new Vector();
		if (libraryInitialized)
			jniGetObjectTypes(objects);
		return(objects);
	}
	
	/**
	 * This method will return a list of the available object instances in an object.
	 * For instance, a CPU object type may return CPU_ALL, CPU_0, CPU_1, etc...
	 *
	 * @param objectType a particular valid object type that is available on the system such as
	 *            CPU, DISK, PROCESS, etc.  Use the getObjectStrings method for a valid list of objects.
	 * @return Vector = a list of the available object instances of the specified object type
	 */
	public synchronized Vector getObjectInstanceStrings(String objectType)
	{
		Vector instances = new Vector();
		if (! libraryInitialized)
			return (instances);
		// Delegates with raise_exception set to false.
		return (getObjectInstanceStrings(objectType, false));
	}
	
	public synchronized Vector getObjectInstanceStrings(String objectType, boolean raise_exception)
	{
		Vector instances = new Vector();
		if (libraryInitialized)
			jniGetObjectInstances(objectType, instances, raise_exception);
		return(instances);
	}
	
	/**
	 * This method adds the specified process Id to an open query so that platform specific
	 * metrics can be obtained on it.
	 */
	public synchronized boolean addProcessInstance(int queryKey, String pid)
	{
		if (! libraryInitialized)
			return false;
		return(jniAddProcessInstance(queryKey, pid));
	}
	
	/**
	 * This method removes the specified process Id from an open query.
	 */
	public synchronized boolean removeProcessInstance(int queryKey, String pid)
	{
		if (! libraryInitialized)
			return false;
		return(jniRemoveProcessInstance(queryKey, pid));
	}
	
	/**
	 * This method kills the process id specified.
	 */
	public synchronized boolean killProcessInstance(String pid)
	{
		if (! libraryInitialized)
			return (false);
		return(jniKillProcessInstance(pid));
	}
	
	/**
	 * This method is used to retrieve a list of all the metric descriptons that are associated
	 * with the specified object type on the system.
	 */
	public synchronized String[] getStringValueDescriptions(String objectType)
	{
		// An empty array rather than null, so callers can iterate without a check.
		String[] emptyList = new String[0];
				
		if (! libraryInitialized)
			return emptyList;
		return(jniGetStringValueDescriptions(objectType));
	}
	
	/**
	 * This method returns a Properties object containing all the raw metrics that are available
	 * on the system such as CPU utilization
	 *
	 * @return Properties = a properties object of the available raw metrics
	 */
	public synchronized Properties getStringQueryProperties(int queryKey)
	{
		// Null is returned both when the library is not initialized and when the native fill
		// reports failure, so callers must check for null.
		Properties queryProps = new Properties();
		
		if (! libraryInitialized)
			queryProps = null;
		else {
			if (! jniGetStringQueryProperties(queryKey, queryProps))
				queryProps = null;
		}
		return queryProps;
	}
	
	public synchronized String[] getQueryElements(int queryKey)
	{
		String[] emptyList = new String[0];
		if (! libraryInitialized)
			return emptyList;
		return(jniGetQueryElements(queryKey));
	}
	
	public synchronized boolean addQueryElement(int queryKey, String object, String instance)
	{
		if (! libraryInitialized)
			return false;
		return(jniAddQueryElement(queryKey, object, instance));
	}
	
	public synchronized boolean removeQueryElement(int queryKey, String object, String instance)
	{
		if (! libraryInitialized)
			return false;
		return(jniRemoveQueryElement(queryKey, object, instance));
	}
	
	public synchronized boolean collectQueryData(int queryKey)
	{
		if (! libraryInitialized)
			return false;
		return(jniCollectQueryData(queryKey));
	}
	
	public synchronized Properties getFormattedQueryProperties(int queryKey)
	{
		if (! libraryInitialized)
			return null;
		return(getFormattedQueryProperties(queryKey, false));
	}

	public synchronized Properties getFormattedQueryProperties(int queryKey, boolean from_file)
	{
		Properties queryProps = new Properties();
		
		if (! libraryInitialized)
			return null;
		if (from_file)
		{
			try (FileInputStream fis = new FileInputStream("query.fmt." + queryKey))
			{
				// The path is relative to the working directory; key 3 reads "query.fmt.3". Any
				// IOException, including a missing file, yields null.
				queryProps.load(fis);
			}
			catch (java.io.IOException e)
			{
				queryProps = null;
			}
		}
		else
		{
			if (! jniGetFormattedQueryProperties(queryKey, queryProps))
				queryProps = null;
		}
		return queryProps;
	}
	
	public synchronized Properties getRawQueryProperties(int queryKey)
	{
		if (! libraryInitialized)
			return null;
		return(getRawQueryProperties(queryKey, false));
	}
	
	public synchronized Properties getRawQueryProperties(int queryKey, boolean from_file)
	{
		Properties queryProps = new Properties();

		if (! libraryInitialized)
			return null;
		if (from_file)
		{
			try (FileInputStream fis = new FileInputStream("query.raw." + queryKey))
			{
				// Same scheme as the formatted file; key 3 reads "query.raw.3" from the working
				// directory. Any IOException yields null.
				queryProps.load(fis);
			}
			catch (java.io.IOException e)
			{
				queryProps = null;
			}
		}
		else
		{
			if (! jniGetRawQueryProperties(queryKey, queryProps))
				queryProps = null;
		}
		return(queryProps);	
	}

	/**
	 * This method is used to retrieve a list of all the formatted metric descriptons that are associated
	 * with the specified object type on the system.
	 */
	public synchronized String[] getFormattedValueDescriptions(String objectType)
	{
		String[] emptyList = new String[0];
		if (! libraryInitialized)
			return emptyList;
		return(jniGetFormattedValueDescriptions(objectType));
	}

	public long getCurrentTime()
	{
		if (! libraryInitialized)
			return 0;
		return(jniGetCurrentTime());
	}

   // the methods below are to be implemented as instance native methods

	/**
	 * This method initializes the library so that it is ready for use.
	 */
	private native boolean jniInitLibrary(String amsprivLocation);

	/**
	 * This method closes the library and frees up any resources that have been previously allocated.
	 */
	private native boolean jniCloseLibrary();

	/**
	 * This method gets the Host name of the current default host.
	 */
	private native String jniGetHostName();

	/**
	 * This method gets the OS name of the current default host.
	 */
	private native String jniGetOSName();

	/**
	 * This method gets the OS version info of the current default host.
	 */
	private native String jniGetOSVersion();

	/**
	 * This method gets the OSMetrics version info.
	 */
	private native String jniGetOSMetricsVersion();

	/**
	 * This method gets the number of processors available to the current default host.
	 */
	private native long jniGetNumberOfProcessors();

	/**
	 * This method gets the memory page size of the current default host.
	 */
	private native long jniGetMemoryPageSize();

	/**
	 * This method gets the current OS uptime at the time the function is reached on the current default host.
	 */
	private native long jniGetUpTime();

	/**
	 * This method gets a list of the Host IP Address of the specified host, or of the current
	 * default host if none is given.
	 * If the host has more than one Internet card there will be more than one host IP address
	 */
	private native void jniGetIPAddressStrings(Vector addresses, String hostName);

	/**
	 * This method fills the given Vector with all the object types that are available on the system.
	 */
	private native void jniGetObjectTypes(Vector objects);

	/**
	 * This method fills the given Vector with the available object instances in an object.
	 * For instance, a CPU object type may return CPU_ALL, CPU_0, CPU_1, etc...
	 *
	 * @param objectType a particular valid object type that is available on the system such as
	 *            CPU, DISK, PROCESS, etc.  Use the getObjectStrings method for a valid list of objects.
	 */
	private native void jniGetObjectInstances(String objectType, Vector instances, boolean raise_exception);

	/**
	 * This method opens a new query on the system and returns a key of the query if
	 * the open was successful or a value that is less than 0 if the open was unsuccessful.
	 */
	private native int jniOpenQuery();

	private native boolean jniCloseQuery(int queryKey);

	private native boolean jniCollectQueryData(int queryKey);
	
	/**
	 * This method adds the specified process Id to an open query so that platform specific
	 * metrics can be obtained on it.
	 */
	private native boolean jniAddProcessInstance(int queryKey, String pid);

	/**
	 * This method removes the specified process Id from an open query.
	 */
	private native boolean jniRemoveProcessInstance(int queryKey, String pid);
	
	/**
	 * This method kills the process id specified.
	 */
	private native boolean jniKillProcessInstance(String pid);
	
	private native boolean jniGetStringQueryProperties(int queryKey, Properties queryProps);
	
	/**
	 * This method is used to retrieve a list of all the metric descriptons that are associated
	 * with the specified object type on the system.
	 */
	private native String[] jniGetStringValueDescriptions(String objectType);
	
	private native String[] jniGetQueryElements(int queryKey);
	
	private native boolean jniAddQueryElement(int queryKey, String object, String instance);
	
	private native boolean jniRemoveQueryElement(int queryKey, String object, String instance);
	
	private native boolean jniGetFormattedQueryProperties(int queryKey, Properties queryProps);

	private native boolean jniGetRawQueryProperties(int queryKey, Properties queryProps);

	private native String[] jniGetFormattedValueDescriptions(String objectType);

	private native long jniGetCurrentTime();
}
