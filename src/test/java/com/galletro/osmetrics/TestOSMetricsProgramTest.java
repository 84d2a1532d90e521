/*
 * Starts TestOSMetrics in a child JVM for each case and records the merged console text and the
 * exit code in output and exitCode, which each test checks after run returns. The default run uses
 * the Install.Dir folder as the working directory with the relative class path "classes". The
 * other runs remove Install.Dir, move the working directory or add test-classes, to go through the
 * other ways the program finds its files.
 */
package com.galletro.osmetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs TestOSMetrics as a child java process, as a user starts it, since it calls System.exit.
 */
public class TestOSMetricsProgramTest
{
	static final File TARGET = new File(System.getProperty("Install.Dir"));
	/**
	 * One line of the usage text, used to tell that the usage was printed.
	 */
	static final String USAGE = "-help             Print usage.";

	String output;
	int exitCode;

	/** Runs the program in dir with the class path and arguments given; Install.Dir is set when installDir is true. */
	void run(File dir, String classPath, boolean installDir, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		if (installDir)
			command.add("-DInstall.Dir=" + TARGET);
		command.addAll(Arrays.asList("-cp", classPath, "com.galletro.osmetrics.TestOSMetrics"));
		command.addAll(Arrays.asList(args));
		// Standard error is merged in, because ProLog writes its lines there. The output is read
		// in full before waitFor, so a full pipe cannot block the child.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		output = new String(p.getInputStream().readAllBytes());
		exitCode = p.waitFor();
	}

	void run(String... args) throws Exception
	{
		run(TARGET, "classes", true, args);
	}

	@Test
	public void helpPrintsTheUsage() throws Exception
	{
		run("-help");
		assertEquals(0, exitCode);
		assertTrue(output, output.contains(USAGE));
	}

	@Test
	public void unknownOrIncompleteArgumentsAreRefused() throws Exception
	{
		// These are an unknown option, a -pid with no value after it, and an argument without a
		// dash. The message must name the last argument each time.
		for (String[] args : new String[][] { { "-bogus" }, { "-cpu", "-pid" }, { "stray" } })
		{
			run(args);
			assertEquals(output, 1, exitCode);
			assertTrue(output, output.contains("Invalid args: " + args[args.length - 1] + " "));
			assertTrue(output, output.contains(USAGE));
		}
	}

	@Test
	public void withoutTheLibraryTheFailureIsLoggedAndCallsGiveEmptyValues() throws Exception
	{
		// With no Install.Dir and test-classes missing from the class path, the fallback resolver
		// class cannot be found. The program must log that, still exit 0, and print empty values.
		run(TARGET.getParentFile(), new File(TARGET, "classes").getPath(), false, "-general", "-cpu", "-polls", "1");
		assertEquals(output, 0, exitCode);
		assertTrue(output, output.contains("java.lang.ClassNotFoundException: com.galletro.isq.ipqos.Initialization"));
		assertTrue(output, output.contains("osmetrics initialized: false"));
		assertTrue(output, output.contains("Host name: " + System.lineSeparator()));
		assertFalse(output, output.contains("CPU.CPU_ALL"));
	}

	@Test
	public void generalAndHostThroughTheFallbackResolver() throws Exception
	{
		// Adding test-classes lets the fallback resolver load, and it resolves names in the
		// working directory TARGET.
		run(TARGET, "classes" + File.pathSeparator + "test-classes", false, "-general", "-host", "localhost");
		assertEquals(output, 0, exitCode);
		assertTrue(output, output.contains("osmetrics initialized: true"));
		String host = new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath())).trim();
		assertTrue(output, output.contains("Host name: " + host));
		assertTrue(output, output.contains("OS name: Linux"));
		// localhost may resolve to the IPv4 or the IPv6 loopback address.
		assertTrue(output, output.matches("(?s).*localhost IP address: (127\\.0\\.0\\.1|::1).*"));
	}

	@Test
	public void cpuPollPrintsFormattedAndRawValues() throws Exception
	{
		run("-cpu", "-polls", "1");
		assertEquals(output, 0, exitCode);
		assertTrue(output, output.contains("Adding CPU.CPU_ALL"));
		assertTrue(output, output.contains("CPU.CPU_ALL.PercentUser = "));
		assertTrue(output, output.contains("CPU.CPU_ALL.Idle = "));
	}

	@Test
	public void pidPollAndKill() throws Exception
	{
		Process sleep = new ProcessBuilder("sleep", "60").start();
		try
		{
			run("-pid", "" + sleep.pid(), "-polls", "1");
			assertTrue(output, output.contains("PROCESS." + sleep.pid() + ".Name = sleep"));
			assertTrue(output, output.contains("PROCESS." + sleep.pid() + ".PercentCPU = "));

			run("-kill", "" + sleep.pid());
			assertTrue(output, output.contains("Process id successfully killed"));
			// A wait of up to ten seconds confirms that the kill really ended the child.
			assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
			run("-kill", "999999999");
			assertTrue(output, output.contains("Process id kill failed"));
		}
		finally
		{
			sleep.destroyForcibly();
		}
	}
}
