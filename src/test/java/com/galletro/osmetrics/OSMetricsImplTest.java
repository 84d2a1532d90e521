/*
 * Checks OSMetricsImpl against values read straight from Linux /proc files, the system properties
 * and the JVM. Every test works on the one shared instance that init fetches and initialises
 * before it. Queries follow a fixed order of calls: openQuery gives a key of 1 or more, elements
 * are added by type and instance, collectQueryData samples them, the properties getters read the
 * results, and closeQuery ends the query. Once a key is closed, or closeLibrary has run, the key
 * acts like one that was never opened.
 */
package com.galletro.osmetrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Calls the real native library that the build makes, loaded through Install.Dir.
 */
public class OSMetricsImplTest
{
	OSMetricsImpl metrics;

	/**
	 * Runs before each test, so initLibrary is called again after closeLibraryEndsEveryQuery has
	 * shut the library down.
	 */
	@Before
	public void init()
	{
		metrics = OSMetricsImpl.getInstance();
		assertTrue(metrics.isLoaded());
		assertTrue(metrics.initLibrary());
	}

	/**
	 * The trim drops the trailing newline of a /proc file, so the text can be compared with a
	 * returned string.
	 */
	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(path).toPath())).trim();
	}

	static double uptime() throws Exception
	{
		// The first field of /proc/uptime is the number of seconds since boot, with a fraction.
		return Double.parseDouble(read("/proc/uptime").split(" ")[0]);
	}

	@Test
	public void generalValuesAreTheOperatingSystems() throws Exception
	{
		double before = uptime();
		long now = System.currentTimeMillis() / 1000;
		assertEquals(read("/proc/sys/kernel/hostname"), metrics.getHostName());
		assertEquals(System.getProperty("os.name"), metrics.getOSName());
		assertEquals(System.getProperty("os.version"), metrics.getOSVersion());
		assertEquals(Runtime.getRuntime().availableProcessors(), metrics.getNumberOfProcessors());
		long upTime = metrics.getUpTime();
		// getUpTime must lie between the truncated uptime read before the call and the uptime read
		// after it.
		assertTrue(upTime >= (long)before && upTime <= uptime());
		// One second of slack, because the clock may pass a second boundary between the two
		// readings.
		assertTrue(Math.abs(metrics.getCurrentTime() - now) <= 1);
		assertFalse(metrics.getOSMetricsVersion().isEmpty());
		assertTrue(metrics.getIPAddressStrings("no such host").isEmpty());
	}

	@Test
	public void killRefusesWhatIsNotAProcess()
	{
		assertFalse(metrics.killProcessInstance("abc"));
		assertFalse(metrics.killProcessInstance("999999999"));
	}

	@Test
	public void queryOverEveryTypeGivesEveryMetric() throws Exception
	{
		// A child sleep process gives a pid that stays alive, with the name "sleep".
		Process sleep = new ProcessBuilder("sleep", "60").start();
		String pid = "" + sleep.pid();
		try
		{
			Vector types = metrics.getObjectStrings();
			assertEquals(Arrays.asList("CPU", "MEMORY", "FILESYSTEM", "DISK", "PROCESS"), types);
			int key = metrics.openQuery();
			assertTrue(key >= 1);
			String[] elements = new String[5];
			// Only the first four types take their first listed instance; PROCESS gets the child's
			// pid through addProcessInstance.
			for (int i = 0; i < 4; i++)
			{
				String type = (String)types.get(i);
				// Elements are named "TYPE.instance", so cutting off the type and the dot gives
				// back the instance, e.g. "CPU.CPU_ALL" gives "CPU_ALL".
				elements[i] = type + "." + metrics.getObjectInstanceStrings(type).get(0);
				assertTrue(metrics.addQueryElement(key, type, elements[i].substring(type.length() + 1)));
			}
			assertTrue(metrics.getObjectInstanceStrings("PROCESS").contains(pid));
			assertTrue(metrics.addProcessInstance(key, pid));
			elements[4] = "PROCESS." + pid;
			assertArrayEquals(elements, metrics.getQueryElements(key));

			// Collects twice, 200 ms apart, so the properties read below come from a query that
			// already holds an earlier sample.
			assertTrue(metrics.collectQueryData(key));
			Thread.sleep(200);
			assertTrue(metrics.collectQueryData(key));
			Properties raw = metrics.getRawQueryProperties(key);
			Properties formatted = metrics.getFormattedQueryProperties(key);
			assertEquals(raw, metrics.getStringQueryProperties(key));
			for (int i = 0; i < 5; i++)
			{
				String type = (String)types.get(i);
				for (String name : metrics.getStringValueDescriptions(type))
					assertTrue(elements[i] + "." + name, raw.containsKey(elements[i] + "." + name));
				for (String name : metrics.getFormattedValueDescriptions(type))
					assertTrue(elements[i] + "." + name, formatted.containsKey(elements[i] + "." + name));
			}
			// Raw properties must number exactly 26 across the five elements, so no extra keys are
			// allowed.
			assertEquals(5 + 5 + 5 + 4 + 7, raw.size());
			// The first line of /proc/meminfo is the total memory; removing every non-digit from,
			// say, "MemTotal: 16318204 kB" leaves "16318204".
			String memTotal = read("/proc/meminfo").split("\n")[0].replaceAll("\\D", "");
			assertEquals(memTotal, raw.getProperty("MEMORY.MEMORY.TotalKB"));
			assertEquals("sleep", raw.getProperty("PROCESS." + pid + ".Name"));
			for (Object name : formatted.keySet())
			{
				// Every formatted value must parse as a double, or the test fails with a
				// NumberFormatException; only the Percent values are also kept within 0 to 100.
				double value = Double.parseDouble(formatted.getProperty((String)name));
				if (((String)name).contains(".Percent"))
					assertTrue(name + " = " + value, value >= 0 && value <= 100);
			}

			// a process that has ended is skipped
			sleep.destroyForcibly().waitFor();
			// Collecting must still succeed after a watched process has ended.
			assertTrue(metrics.collectQueryData(key));
			assertFalse(metrics.getRawQueryProperties(key).containsKey("PROCESS." + pid + ".Name"));
			assertTrue(metrics.closeQuery(key));
		}
		finally
		{
			// Kills the child even when an assertion fails before the explicit kill.
			sleep.destroyForcibly();
		}
	}

	@Test
	public void elementsAreRemovedOnlyWhenHeld()
	{
		int key = metrics.openQuery();
		assertTrue(metrics.addQueryElement(key, "CPU", "CPU_ALL"));
		assertTrue(metrics.addProcessInstance(key, "1"));
		assertTrue(metrics.removeQueryElement(key, "CPU", "CPU_ALL"));
		assertFalse(metrics.removeQueryElement(key, "CPU", "CPU_ALL"));
		// MEMORY.1 was never added, so removing it is refused.
		assertFalse(metrics.removeQueryElement(key, "MEMORY", "1"));
		assertArrayEquals(new String[] { "PROCESS.1" }, metrics.getQueryElements(key));
		assertTrue(metrics.removeProcessInstance(key, "1"));
		assertFalse(metrics.removeProcessInstance(key, "1"));
		assertEquals(0, metrics.getQueryElements(key).length);
		assertTrue(metrics.closeQuery(key));
	}

	@Test
	public void unknownKeysAndTypesAreRefused()
	{
		int key = metrics.openQuery();
		assertFalse(metrics.addQueryElement(key, "BOGUS", "x"));
		// An unknown type gives empty results through these calls, but the two-argument form with
		// true throws IllegalArgumentException.
		assertEquals(0, metrics.getObjectInstanceStrings("BOGUS").size());
		assertEquals(0, metrics.getStringValueDescriptions("BOGUS").length);
		assertEquals(0, metrics.getFormattedValueDescriptions("BOGUS").length);
		try
		{
			metrics.getObjectInstanceStrings("BOGUS", true);
			throw new AssertionError("no exception for an unknown type");
		}
		catch (IllegalArgumentException expected)
		{
		}
		assertTrue(metrics.closeQuery(key));
		// 0, a key just closed and 999 must all be refused in the same way.
		for (int unknown : new int[] { 0, key, 999 })
		{
			assertFalse(metrics.closeQuery(unknown));
			assertFalse(metrics.addQueryElement(unknown, "CPU", "CPU_ALL"));
			assertFalse(metrics.addProcessInstance(unknown, "1"));
			assertFalse(metrics.collectQueryData(unknown));
			assertNull(metrics.getStringQueryProperties(unknown));
			assertNull(metrics.getFormattedQueryProperties(unknown));
			assertEquals(0, metrics.getQueryElements(unknown).length);
		}
	}

	@Test
	public void closeLibraryEndsEveryQuery()
	{
		int key = metrics.openQuery();
		assertTrue(metrics.addQueryElement(key, "MEMORY", "MEMORY"));
		// Closing the library must also end every query still open.
		metrics.closeLibrary();
		assertFalse(metrics.collectQueryData(key));
		assertNull(metrics.getRawQueryProperties(key));
		assertEquals(0, metrics.getQueryElements(key).length);
		assertFalse(metrics.closeQuery(key));
	}

	@Test
	public void propertiesAreReadFromFiles() throws Exception
	{
		File fmt = new File("query.fmt.77");
		File raw = new File("query.raw.77");
		try
		{
			Files.write(fmt.toPath(), "CPU.CPU_ALL.PercentUser=12.50\n".getBytes());
			Files.write(raw.toPath(), "CPU.CPU_ALL.User=42\n".getBytes());
			// With true, the properties are read from the files query.fmt.<key> and
			// query.raw.<key> in the working directory.
			assertEquals("12.50", metrics.getFormattedQueryProperties(77, true).getProperty("CPU.CPU_ALL.PercentUser"));
			assertEquals("42", metrics.getRawQueryProperties(77, true).getProperty("CPU.CPU_ALL.User"));
			// Key 78 has no file, so the result is null.
			assertNull(metrics.getRawQueryProperties(78, true));
		}
		finally
		{
			fmt.delete();
			raw.delete();
		}
	}
}
