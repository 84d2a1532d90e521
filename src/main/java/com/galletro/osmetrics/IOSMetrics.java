package com.galletro.osmetrics;

import java.util.Properties;
import java.util.Vector;

/**
 * Contract for the native OS metrics bridge. Query methods take the integer key returned by
 * openQuery, and that key must stay open until closeQuery is called.
 */
public interface IOSMetrics
{
	/**
	 * This method initializes the library so that it is ready for use.
	 */
	public boolean initLibrary();

	/**
	 * This method closes the library and frees up any resources that have been previously allocated.
	 */
	public void closeLibrary();

	/**
	* This method gets general OS informatin such as the osmetrics library version, the host name,
	* the OS name/version, the number of CPUs, the memory Page size and the IP address of the specified host.
	*/

	public String getHostName();
	/**
	 * These getters are all covered by the comment above, one per general item. OSMetricsImpl
	 * returns 0 or an empty string for them until the library is initialized.
	 */
	public long getNumberOfProcessors();
	public long getMemoryPageSize();
	public Vector getIPAddressStrings();
	public String getOSVersion();
	public String getOSMetricsVersion();
	public long getUpTime();

	/**
	 * This method opens a new query on the system and returns a key of the query if
	 * the open was successful or a value that is less than 0 if the open was unsuccessful.
	 */
	public int openQuery();

	/**
	 * Closes an active open query already opened by openQuery().
	 */
	public boolean closeQuery(int queryHandle);

	/**
	* This method will return a list of all the object types that are available on the system.
	*/
	public Vector getObjectStrings();
	
	/**
	 * The flag is passed straight through to the native instance lookup.
	 */
	public Vector getObjectInstanceStrings(String objectType, boolean raise_exception);

	/**
	* This method adds the specified process Id to an open query so that platform specific
	* metrics can be obtained on it.
	*/
	public boolean addProcessInstance(int queryKey, String pid);

	/**
	* This method removes the specified process Id from an open query.
	*/
	public boolean removeProcessInstance(int queryKey, String pid);

	/**
	* This method is used to retrieve a list of all the metric descriptons that are associated
	* with the specified object type on the system.
	*/
	public String[] getStringValueDescriptions(String objectType);

	/**
	* This method returns a Properties object containing all the raw metrics that are available
	* on the system such as CPU utilization
	*/
	public Properties getStringQueryProperties(int queryHandle);
	
	/**
	* This method kills the process id specified.
	*/
	public boolean killProcessInstance(String pid);
	
	/**
	* This method gets all of the query elements currently defined.
	*/
	public String[] getQueryElements(int queryHandle);
	
	/**
	* This method adds an element to be queried.
	*/
	public boolean addQueryElement(int queryHandle, String objectType, String element);
	
	/**
	* This method removes an element previously added to the query.
	*/
	public boolean removeQueryElement(int queryHandle, String objectType, String element);
	
	/**
	* This method retrieves the data for the current query
	* getFormattedQueryProperties should be called to get the actual proporties.
	*/
	public boolean collectQueryData(int queryHandle);
	
	/**
	* This method returns a Properties object containing all the data that is available
	* on the system as result of a query
	*/
	public Properties getFormattedQueryProperties(int queryHandle, boolean from_file);
	/**
	 * When from_file is true, OSMetricsImpl reads a properties file named after the query key
	 * instead of asking native code. It returns null if that file cannot be read.
	 */
	public Properties getRawQueryProperties(int queryHandle, boolean from_file);
	
	/**
	* This method returns if the OSMetrics libraries were able to be loaded
	*/
	public boolean isLoaded();
	
	/**
	* This method is used to retrieve a list of all the formatted metric descriptons that are associated
	* with the specified object type on the system.
	*/
	public String[] getFormattedValueDescriptions(String objectType);
	/**
	 * OSMetricsImpl returns 0 until the library is initialized.
	 */
	public long getCurrentTime();
}
