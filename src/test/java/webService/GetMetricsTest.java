/*
 * Drives the GetMetrics command-line tool end to end. Each test runs the tool as a separate JVM in
 * a fresh temporary folder, against a connect.ConnectStandIn server process that the class starts
 * once from the sample XML plus some generated projects. Each test then reads the CSV report that
 * the tool wrote and compares selected sections of it. Every server process goes into one shared
 * static list, so all of them are destroyed after the last test. The run helper adds the server
 * URL and credentials, runAs passes arguments unchanged, and both keep the merged console output
 * in fOutput.
 */
package webService;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as its own process in a folder of its own, as the README does,
 * against the Coverity Connect stand-in of stubs/ started with the sample data.
 */
public class GetMetricsTest {

	/**
	 * Child JVMs use the same Java installation that runs the tests.
	 */
	private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * The test classpath is handed to every child, so it must hold both webService.GetMetrics and
	 * connect.ConnectStandIn.
	 */
	private static final String CLASSPATH = System.getProperty("java.class.path");
	/**
	 * A fixed one-year range keeps trend selection and the period columns independent of the day
	 * the tests run.
	 */
	private static final String[] YEAR_2024 = {"-datestart", "2024-01-01", "-dateend", "2024-12-31"};
	private static final List<Process> SERVERS = new ArrayList<Process>();
	/**
	 * The data file is kept so that tests can start extra servers on the same data.
	 */
	private static File fData;
	/**
	 * The shared server's address as it printed it, used by run and by tests that build their own
	 * arguments.
	 */
	private static String fUrl;

	/**
	 * JUnit gives each test a new root folder and deletes it afterwards. Every tool run takes its
	 * own subfolder, so report() can only find that run's file.
	 */
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * Merged stdout and stderr of the latest tool run; assertions pass it as their failure
	 * message.
	 */
	private String fOutput;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once before any test and shared by all of them; only the HTTPS and path-prefix
		// tests start further servers.
		fData = testData();
		fUrl = startServer(fData, "");
	}

	@AfterClass
	public static void stopServers() {
		// destroy only requests termination and does not wait for the processes to exit.
		SERVERS.forEach(Process::destroy);
	}

	/** The sample data, with a user who logged in lately, a project with recent trend records and a project of 1001 defects. */
	private static File testData() throws IOException {
		// UTC makes the offset print as Z, and dropping nanoseconds keeps fractional seconds out
		// of the generated timestamps.
		final OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).withNano(0);
		// Times are relative to now so they never go stale. The login is ten days old, one Recent
		// trend is one month old and the other five months old, so -months 3 keeps only the one
		// with outstanding count 11.
		final StringBuilder extra = new StringBuilder("<user name=\"dave\" lastLogin=\"" + now.minusDays(10) + "\"/>\n<project><info><id><name>Recent</name></id></info>");
		extra.append("<trend><outstandingCount>11</outstandingCount><metricsDate>" + now.minusMonths(1) + "</metricsDate></trend>");
		extra.append("<trend><outstandingCount>55</outstandingCount><metricsDate>" + now.minusMonths(5) + "</metricsDate></trend></project>\n");
		extra.append("<project><info><id><name>Big</name></id></info>\n");
		// All 1001 defects carry the same checker and attributes, so the detailed report puts all
		// of them into one Checker Stats row and one category column of 1001.
		for (int cid = 1; cid <= 1001; cid++) {
			extra.append("<defect><merged><cid>" + cid + "</cid><checkerName>CHECKED_RETURN</checkerName><displayImpact>Medium</displayImpact><firstDetectedBy>SNAPSHOT</firstDetectedBy>"
					+ "<firstDetected>2024-02-01T12:00:00Z</firstDetected><lastDetected>2024-03-01T12:00:00Z</lastDetected>" + attribute("DefectStatus", "New")
					+ attribute("Classification", "Unclassified") + attribute("Severity", "Minor") + attribute("Owner", "bob") + attribute("Legacy", "False") + "</merged></defect>\n");
		}
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		final String sample = new String(Files.readAllBytes(Paths.get("stubs/connect-data.xml")), UTF_8);
		final File data = File.createTempFile("connect-data", ".xml");
		data.deleteOnExit();
		// The generated text leaves the Big project open, so the added closing project tag
		// finishes it just before the root's closing tag.
		Files.write(data.toPath(), sample.replace("</connect>", extra + "</project>\n</connect>").getBytes(UTF_8));
		return data;
	}

	/**
	 * Builds one defect-state attribute element, a definition name paired with a value name.
	 */
	private static String attribute(final String name, final String value) {
		return "<defectStateAttributeValues><attributeDefinitionId><name>" + name + "</name></attributeDefinitionId><attributeValueId><name>"
				+ value + "</name></attributeValueId></defectStateAttributeValues>";
	}

	/** Starts the stand-in as the README does, on a free port, and gives its address. */
	private static String startServer(final File data, final String path, final String... javaOptions) throws IOException {
		final List<String> command = new ArrayList<String>(Arrays.asList(JAVA));
		// javaOptions go before -cp, so they become system properties of the server JVM and not
		// program arguments.
		command.addAll(Arrays.asList(javaOptions));
		// Port 0 lets the operating system choose a free port, which the server then reports in
		// its first line.
		command.addAll(Arrays.asList("-cp", CLASSPATH, "connect.ConnectStandIn", data.getPath(), "0", "admin", "secret", path));
		// stderr is inherited so that server errors appear in the test log. stdout stays piped so
		// its first line can be read.
		final Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		SERVERS.add(server);
		// Blocks until the server prints its first line. This keeps the tool from connecting
		// before the server is listening.
		final String line = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8)).readLine();
		// String.valueOf lets a server that exited without output fail with the message null
		// instead of a NullPointerException.
		assertTrue(String.valueOf(line), line != null && line.startsWith("Coverity Connect stand-in listening on "));
		// The address is the last space-separated word of the greeting line.
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	private static ProcessBuilder tool(final File folder, final String... args) {
		final List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", CLASSPATH, "webService.GetMetrics"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts error messages and stack traces into the captured
		// output.
		return new ProcessBuilder(command).directory(folder).redirectErrorStream(true);
	}

	/** Runs the tool, typing the input, and gives all that it printed. */
	private static String output(final ProcessBuilder builder, final String input) throws Exception {
		final Process process = builder.start();
		// Closing stdin after the input gives the tool end-of-file, so a password prompt with
		// nothing typed cannot wait forever.
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(UTF_8));
		}
		// All output is read before waitFor, so a full pipe cannot stall the child while the test
		// waits for it.
		final String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		process.waitFor();
		return output;
	}

	/** The report that the tool wrote in the folder, or null. */
	private static String report(final File folder) throws IOException {
		// Matches the host name followed by an eight-digit date and a six-digit time. Each run has
		// its own folder, so at most one file is expected.
		final File[] reports = folder.listFiles((dir, name) -> name.matches("localhost_software_integrity_metrics_\\d{8}_\\d{6}\\.csv"));
		// Gives null when no report was written, which the refusal tests assert on.
		return reports.length == 0 ? null : new String(Files.readAllBytes(reports[0].toPath()), UTF_8);
	}

	/** Runs the tool in a new folder with the arguments as they are, keeps what it printed and gives its report. */
	private String runAs(final String... args) throws Exception {
		final File folder = fFolder.newFolder();
		fOutput = output(tool(folder, args), "");
		return report(folder);
	}

	/** Runs the tool against the stand-in as user admin with the right password. */
	private String run(final String... args) throws Exception {
		// Connection and credentials come first, and the caller's arguments are appended after
		// them.
		final List<String> all = new ArrayList<String>(Arrays.asList("-url", fUrl, "-user", "admin", "-password", "secret"));
		all.addAll(Arrays.asList(args));
		return runAs(all.toArray(new String[0]));
	}

	/**
	 * Concatenates the arrays into a new array without changing either input.
	 */
	private static String[] with(final String[] first, final String... more) {
		final List<String> all = new ArrayList<String>(Arrays.asList(first));
		all.addAll(Arrays.asList(more));
		return all.toArray(new String[0]);
	}

	/** The lines of a section of the report, below its title and header. */
	private static List<String> section(final String report, final String title) {
		final List<String> lines = Arrays.asList(report.split("\n"));
		// The title line is followed by a header line, so data starts two lines below the title.
		final int start = lines.indexOf(title) + 2;
		// The section ends at the next blank line, or at the end of the report if there is none.
		// For example, with the title at index 3 rows start at 5, and a blank line at index 8
		// gives rows 5 to 7.
		final int end = lines.subList(start, lines.size()).indexOf("");
		// Rows are sorted as whole strings, so assertions do not depend on the order the tool
		// wrote them in.
		return lines.subList(start, end < 0 ? lines.size() : start + end).stream().sorted().collect(Collectors.toList());
	}

	@Test
	public void usageListsEveryOption() throws Exception {
		// With no arguments, no report is written and the missing -user error is printed along
		// with the usage text.
		assertNull(runAs());
		assertTrue(fOutput, fOutput.contains("Missing required option: user"));
		assertTrue(fOutput, fOutput.contains("usage: java -jar sig-metrics.jar [OPTIONS]"));
		for (final String option : new String[] {"host", "port", "path", "url", "user", "password", "passfile", "ssl", "months", "datestart", "dateend", "project",
				"stream", "excludeComponent", "excludeFindBugs", "excludeMisra", "detailed", "userStats", "comments", "legacy", "excludeLegacy", "scm", "debug"}) {
			// Each option must appear in the help as " -name ", with a space on both sides.
			assertTrue(option, fOutput.contains(" -" + option + " "));
		}
	}

	@Test
	public void conflictingOrMissingOptionsAreRefused() throws Exception {
		// Nothing needs to listen on this URL, because every case below is expected to be refused
		// before any connection is made.
		final String url = "http://localhost:1";
		// Each row holds the expected message followed by the arguments that should trigger it.
		final String[][] refusals = {
				{"-url and -host cannot both be specified", "-url", url, "-host", "localhost"},
				{"-ssl is not required when using -url", "-url", url, "-ssl"},
				{"Coverity server must be specified using either -url or -host -port", "-port", "8080"},
				{"Coverity server must be specified using either -url or -host -port", "-host", "localhost"},
				{"Cannot run in both detailed and legacy mode", "-url", url, "-detailed", "-legacy"},
				{"-scm requires -detailed and -project <project_name>", "-url", url, "-project", "Alpha", "-scm", "git"},
				{"-scm requires -detailed and -project <project_name>", "-url", url, "-detailed", "-scm", "git"},
				{"svn not a support SCM system. Supported: git, tfs", "-url", url, "-detailed", "-project", "Alpha", "-scm", "svn"},
				{"Cannot read password from both -pass and -pass-file", "-url", url, "-password", "secret", "-passfile", "pass.txt"},
				{"Cannot use both -months and -datestart/-dateend", "-url", url, "-months", "3", "-datestart", "2024-01-01"},
				{"Missing -datestart or -dateend", "-url", url, "-datestart", "2024-01-01"},
				{"Missing -datestart or -dateend", "-url", url, "-dateend", "2024-12-31"},
				{"-comments requires -detailed to be enabled", "-url", url, "-comments"},
				{"-scm can only be used with a single project", "-url", url, "-password", "secret", "-detailed", "-project", "Alpha, Beta", "-scm", "git"},
				{"Unable to read password from file missing.txt", "-url", url, "-passfile", "missing.txt"}};
		for (final String[] refusal : refusals) {
			// -user admin is always prepended, so the required-user error cannot hide the message
			// under test.
			assertNull(runAs(with(with(new String[] {"-user", "admin"}), Arrays.copyOfRange(refusal, 1, refusal.length))));
			// Every refusal is expected in the tool's output as the text of a
			// MissingOptionException.
			assertTrue(fOutput, fOutput.contains("org.apache.commons.cli.MissingOptionException: " + refusal[0]));
		}
	}

	@Test
	public void standardReportHasStatsAndTrendsOfEveryProject() throws Exception {
		final String report = run(YEAR_2024);
		// The report begins with a version block, followed by the Project Stats section.
		assertTrue(report, report.startsWith("SIG Metrics Utility Version\n0.9.3_java11\n\nProject Stats\n"));
		// Gamma has no trend data, so its counts and dates come out as empty fields.
		assertTrue(report, section(report, "Project Stats").containsAll(Arrays.asList(
				"localhost,Alpha,Alpha services,10000,2.5,25,\"alpha-main,alpha-dev\",shared-lib,\"Alpha Map,Alpha Map,Shared Map\",2023-09-01,2025-02-10",
				"localhost,Beta,Beta tools,4000,2,8,beta-main,,Default,2024-04-04,2024-04-04",
				"localhost,Gamma,Gamma prototype,,,,gamma-main,,Default,,")));
		assertEquals(Arrays.asList("localhost,Alpha,9500,8,4,24,2,5,30,2024-06-30", "localhost,Beta,4000,2,1,8,0,1,9,2024-03-31"), section(report, "Project Trends"));
		// The checker breakdown is written only with -detailed.
		assertFalse(report, report.contains("Checker Stats"));
	}

	@Test
	public void projectOptionSelectsProjectsByName() throws Exception {
		// The names are split at commas, with surrounding spaces ignored and * accepted as a
		// wildcard. The output shows one lookup per name.
		final String report = run("-project", "Alpha, Gam*");
		assertTrue(fOutput, fOutput.contains("Getting project 'Alpha'...\nGetting project 'Gam*'...\nFound 2 project(s)!"));
		assertEquals(Arrays.asList("Alpha", "Gamma"), section(report, "Project Stats").stream().map(line -> line.split(",")[1]).collect(Collectors.toList()));

		// A name that matches no project yields no report at all.
		assertNull(run("-project", "Nothing"));
		assertTrue(fOutput, fOutput.contains("Found 0 project(s)!"));
	}

	@Test
	public void timeRangeLimitsTrendsSnapshotsAndPeriodColumns() throws Exception {
		String report = run("-project", "Alpha", "-detailed", "-datestart", "2023-06-01", "-dateend", "2024-01-31");
		assertEquals(Arrays.asList("localhost,Alpha,9000,5,2,20,1,3,23,2023-12-31"), section(report, "Project Trends"));
		// Sorting whole lines orders the snapshot ids by the earlier columns, not numerically,
		// hence 201 before 101.
		assertEquals(Arrays.asList("201", "101", "301"), section(report, "Snapshot Trends").stream().map(line -> line.split(",")[3]).collect(Collectors.toList()));
		// The period columns are named after the range in yyyyMMdd-yyyyMMdd form.
		assertTrue(report, report.contains("server,project_name,20230601-20240131_fixed_high_impact,"));

		// -months counts back from today. Of Recent's one- and five-month-old trend records, only
		// the first falls in the window.
		report = run("-project", "Recent", "-months", "3");
		assertEquals(1, section(report, "Project Trends").size());
		assertTrue(report, section(report, "Project Trends").get(0).startsWith("localhost,Recent,0,0,0,11,0,0,0,"));
	}

	@Test
	public void connectionFormsGiveTheSameReport() throws Exception {
		final List<String> stats = section(run(YEAR_2024), "Project Stats");
		// The port is whatever follows the last colon of the shared server's URL.
		final String port = fUrl.substring(fUrl.lastIndexOf(':') + 1);
		assertEquals(stats, section(runAs(with(YEAR_2024, "-host", "localhost", "-port", port, "-user", "admin", "-password", "secret")), "Project Stats"));

		final File keystore = new File(fFolder.getRoot(), "localhost.p12");
		// Creates a short-lived self-signed RSA key for localhost, with a matching subject
		// alternative name so the host name check passes.
		final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "localhost",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-keystore", keystore.getPath(), "-storepass", "changeit")
				.inheritIO().start();
		// A failed keytool run stops the test here, before any HTTPS server is started.
		assertEquals(0, keytool.waitFor());
		// The key store system properties make this second server serve HTTPS under a path prefix.
		final String httpsUrl = startServer(fData, "/coverity", "-Djavax.net.ssl.keyStore=" + keystore, "-Djavax.net.ssl.keyStorePassword=changeit");
		// Takes out the digits between the last colon and the path prefix.
		final String httpsPort = httpsUrl.replaceAll(".*:(\\d+)/coverity", "$1");
		// The host/port/path/-ssl form and the URL form must both yield the same Project Stats as
		// plain HTTP.
		for (final String[] form : new String[][] {{"-host", "localhost", "-port", httpsPort, "-path", "/coverity", "-ssl"}, {"-url", httpsUrl}}) {
			final File folder = fFolder.newFolder();
			final ProcessBuilder builder = tool(folder, with(with(form, "-user", "admin", "-password", "secret"), YEAR_2024));
			// Index 1 is directly after the java executable, so the trust store settings become
			// JVM options and not tool arguments.
			builder.command().addAll(1, Arrays.asList("-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit"));
			fOutput = output(builder, "");
			assertEquals(fOutput, stats, section(report(folder), "Project Stats"));
		}
	}

	@Test
	public void passwordComesFromOptionFileOrPrompt() throws Exception {
		final File passfile = fFolder.newFile();
		// Only the first line of the pass file is expected to be used as the password.
		Files.write(passfile.toPath(), "secret\nnot this line\n".getBytes(UTF_8));
		assertTrue(fOutput, runAs("-url", fUrl, "-user", "admin", "-passfile", passfile.getPath(), "-project", "Beta").contains("localhost,Beta,Beta tools,"));

		final File folder = fFolder.newFolder();
		// Each argument is single-quoted for the shell that script runs the command in.
		final String command = tool(folder, "-url", fUrl, "-user", "admin", "-project", "Beta").command().stream().map(arg -> "'" + arg + "'").collect(Collectors.joining(" "));
		// script runs the tool on a pseudo-terminal, so the passphrase prompt appears. The typed
		// input is the password followed by a newline.
		fOutput = output(new ProcessBuilder("script", "-qec", command, "/dev/null").directory(folder).redirectErrorStream(true), "secret\n");
		assertTrue(fOutput, fOutput.contains("Enter passphrase for user 'admin': "));
		assertTrue(fOutput, report(folder).contains("localhost,Beta,Beta tools,"));

		// A wrong password in standard mode is reported as a project lookup error and zero
		// projects.
		assertNull(runAs("-url", fUrl, "-user", "admin", "-password", "wrong"));
		assertTrue(fOutput, fOutput.contains("ERROR retrieving project information\nFound 0 project(s)!"));
		// In legacy mode the same failure surfaces as a SOAP fault from the server.
		assertNull(runAs("-url", fUrl, "-user", "admin", "-password", "wrong", "-legacy"));
		assertTrue(fOutput, fOutput.contains("Client received SOAP Fault from server: Authentication failed: wrong user name or password"));
	}

	@Test
	public void debugShowsTheWholeStackTrace() throws Exception {
		assertNull(runAs("-url", fUrl, "-user", "admin", "-password", "wrong", "-debug"));
		assertTrue(fOutput, fOutput.contains("Authentication failed: wrong user name or password"));
		// -debug must print frames from the tool's own classes, including the one that loads the
		// project list.
		assertTrue(fOutput, fOutput.contains("\tat webService.GetMetricsV9.setProjectList(GetMetricsV9.java:"));

		runAs("-url", fUrl, "-user", "admin", "-password", "secret", "-datestart", "2024-01-01", "-dateend", "tomorrow", "-debug");
		// An unparseable end date is reported together with its stack trace when -debug is given.
		assertTrue(fOutput, fOutput.contains("java.text.ParseException: Unparseable date: \"tomorrow\"\n\tat "));
		runAs("-url", fUrl, "-user", "admin", "-password", "secret", "-datestart", "2024-01-01", "-dateend", "tomorrow");
		// Without -debug, no stack frame lines may appear.
		assertFalse(fOutput, fOutput.contains("\tat "));
	}

	@Test
	public void legacyReportComesFromTheV7Services() throws Exception {
		final String report = run(with(YEAR_2024, "-legacy", "-project", "Alpha"));
		assertTrue(fOutput, fOutput.contains("Running in LEGACY mode"));
		// In the legacy report, Project Stats lacks the column between the streams and the
		// component maps, and its first date differs from the standard report's.
		assertEquals(Arrays.asList("localhost,Alpha,Alpha services,10000,2.5,25,\"alpha-main,alpha-dev\",\"Alpha Map,Alpha Map\",2023-11-05,2025-02-10"),
				section(report, "Project Stats"));
		assertEquals(Arrays.asList("localhost,Alpha,9500,8,4,24,2,5,30,2024-06-30"), section(report, "Project Trends"));

		// A server with a path prefix must yield a byte-identical legacy report.
		final String pathUrl = startServer(fData, "/coverity");
		final String pathReport = runAs(with(YEAR_2024, "-url", pathUrl, "-user", "admin", "-password", "secret", "-legacy", "-project", "Alpha"));
		assertEquals(fOutput, report, pathReport);
	}

	@Test
	public void userStatsCountUsersAndActiveUsers() throws Exception {
		String report = run("-userStats", "-project", "Alpha");
		// The User Stats row gives the total number of users and the number of active users.
		assertEquals(Arrays.asList("localhost,5,1"), section(report, "User Stats"));
		// Per-owner counts are reported only together with -detailed.
		assertFalse(report, report.contains("Defect Stats by Owner"));

		report = run(with(YEAR_2024, "-userStats", "-detailed", "-project", "Alpha"));
		assertEquals(Arrays.asList("localhost,Alpha,alice,0,1,4", "localhost,Alpha,bob,1,1,2"), section(report, "Defect Stats by Owner"));
	}

	@Test
	public void detailedReportCountsEveryDefect() throws Exception {
		final String report = run(with(YEAR_2024, "-detailed", "-project", "Alpha, Big"));
		// Both the discovery message and the final total must count all 1001 defects.
		assertTrue(fOutput, fOutput.contains("Found 1001 defects (all time)...") && fOutput.contains("Total Defects:1001"));
		assertEquals(Arrays.asList("localhost,Alpha,ATOMICITY,0,0,0,0,1", "localhost,Alpha,DEADCODE,1,0,0,0,0", "localhost,Alpha,FB.BC_IMPOSSIBLE_CAST,0,1,0,0,0",
				"localhost,Alpha,FORWARD_NULL,1,0,0,0,0", "localhost,Alpha,MISRA C-2012 Rule 10.1,1,0,0,0,0", "localhost,Alpha,NULL_RETURNS,1,0,0,0,0",
				"localhost,Alpha,RESOURCE_LEAK,0,0,1,0,0", "localhost,Alpha,SQLI,0,0,0,1,0", "localhost,Alpha,XSS,1,0,0,0,0", "localhost,Big,CHECKED_RETURN,1001,0,0,0,0"),
				section(report, "Checker Stats"));
		// Rows are sorted, so the first row of each per-project section is Alpha's.
		assertEquals("localhost,Alpha,0,1,0,1,1,0,3,1,2", section(report, "Defect Stats by Impact").get(0));
		assertEquals("localhost,Alpha,0,1,0,0,1,1,0,0,2,1,1,2", section(report, "Defect Stats by Severity").get(0));
		assertEquals("localhost,Alpha,0,0,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1,0,0,1,2,0,1,0,1,0,0,1,1,1", section(report, "Defect Stats by Category").get(0));
		// All of Big's defects fall into a single category column.
		assertEquals("localhost,Big,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1001,0,0,0,0,0,0,0", section(report, "Defect Stats by Category").get(1));
		// Only the leading age columns are compared.
		assertTrue(report, section(report, "Defect Age Stats").get(0).startsWith("localhost,Alpha,315,0,204,"));
		assertEquals(Arrays.asList("localhost,Alpha,Alpha.Core,8000,4,2,15,1,3,18,2025-01-31T12:00:00Z", "localhost,Alpha,Alpha.UI,2000,2,0,8,1,2,9,2025-01-31T12:00:00Z",
				"localhost,Alpha,Default.Other,500,0,0,2,0,1,2,2025-01-31T12:00:00Z"), section(report, "Component Stats"));
		assertEquals(Arrays.asList("localhost,Alpha,alpha-dev,202,dev1,2024.6.0,62,cov-analyze --dir idir,dev1,182,16,0,make dev,bob,2024-08-01",
				"localhost,Alpha,alpha-main,101,build1,2024.3.0,61,cov-analyze --dir idir,build1,151,13,0,make all,admin,2024-01-15",
				"localhost,Alpha,alpha-main,102,build1,2024.6.0,62,cov-analyze --dir idir,build1,152,14,0,make all,admin,2024-06-20"), section(report, "Snapshot Trends"));
		assertEquals(Arrays.asList("localhost,Alpha,1007,NULL_RETURNS,New"), section(report, "Preview Defects"));
		assertFalse(report, report.contains("Defects with Comments"));
	}

	@Test
	public void detailedFiltersLeaveDefectsOut() throws Exception {
		final String report = run(with(YEAR_2024, "-detailed", "-project", "Alpha", "-stream", "alpha-main", "-excludeComponent", "Alpha.UI", "-excludeFindBugs",
				"-excludeMisra", "-excludeLegacy", "-userStats"));
		assertTrue(fOutput, fOutput.contains("Filtering out legacy defects!"));
		// Each filter prints how many defects it skipped. The messages run together with no
		// separators except where a newline is shown.
		assertTrue(fOutput, fOutput.contains("Total Defects:4\nSkipped 4 defects due to stream filterSkipped 3 defects due to component filters."
				+ "Skipped 1 defects due to FindBugs filters.Skipped 1 defects due to MISRA filters.Skipped 1 defects due to Legacy filter.\n"));
		assertEquals(Arrays.asList("localhost,Alpha,FORWARD_NULL,1,0,0,0,0", "localhost,Alpha,NULL_RETURNS,1,0,0,0,0", "localhost,Alpha,RESOURCE_LEAK,0,0,1,0,0"),
				section(report, "Checker Stats"));
		assertEquals(Arrays.asList("localhost,Alpha,alice,0,1,2", "localhost,Alpha,bob,1,1,0"), section(report, "Defect Stats by Owner"));
		// With these filters the test expects the project-level sections to be empty.
		assertEquals(Arrays.asList(), section(report, "Project Stats"));
		assertEquals(Arrays.asList(), section(report, "Project Trends"));
		assertEquals(Arrays.asList(), section(report, "Component Stats"));
		assertEquals(Arrays.asList("localhost,Alpha,0,1,0,1,1,0,2,0,0"), section(report, "Defect Stats by Impact"));
	}

	@Test
	public void commentsCountDefectsWithAComment() throws Exception {
		final String report = run(with(YEAR_2024, "-detailed", "-comments", "-project", "Alpha"));
		// Two of Alpha's defects are expected to carry comments.
		assertEquals(Arrays.asList("localhost,Alpha,2"), section(report, "Defects with Comments"));
	}

	/** A git repository of the files that the sample defects point at: lines by Alice (2020), Bob (2021) and Carol (2025). */
	private File repository() throws Exception {
		final File repository = fFolder.newFolder();
		// Each row holds an author, a commit date, and the contents of core.c and ui.c. Later
		// commits change individual lines, so blame splits the lines between authors.
		final String[][] commits = {
				{"Alice", "2020-01-01T12:00:00Z", "a1\na2\na3\na4\na5\n", "u1\nu2\nu3\n"},
				{"Bob", "2021-01-01T12:00:00Z", "a1\na2\nb3\nb4\na5\n", "u1\nu2\nb3\n"},
				{"Carol", "2025-06-01T12:00:00Z", "a1\nc2\nb3\nb4\na5\n", "u1\nu2\nb3\n"}};
		git(repository, null, null, "init", "-q", ".");
		new File(repository, "src").mkdir();
		for (final String[] commit : commits) {
			Files.write(Paths.get(repository.getPath(), "src", "core.c"), commit[2].getBytes(UTF_8));
			Files.write(Paths.get(repository.getPath(), "src", "ui.c"), commit[3].getBytes(UTF_8));
			git(repository, null, null, "add", ".");
			// The author and date come from environment variables, so no global git configuration
			// is needed.
			git(repository, commit[0], commit[1], "commit", "-q", "-m", "Lines of " + commit[0]);
		}
		return repository;
	}

	private static void git(final File repository, final String author, final String date, final String... args) throws Exception {
		// The init and add calls pass null, which is written into the variables as the text null;
		// only the commits pass real values.
		final ProcessBuilder builder = new ProcessBuilder(with(new String[] {"git"}, args)).directory(repository).inheritIO();
		for (final String role : new String[] {"AUTHOR", "COMMITTER"}) {
			builder.environment().put("GIT_" + role + "_NAME", String.valueOf(author));
			builder.environment().put("GIT_" + role + "_EMAIL", author + "@example.com");
			builder.environment().put("GIT_" + role + "_DATE", String.valueOf(date));
		}
		// A git command that fails stops the test here.
		assertEquals(0, builder.start().waitFor());
	}

	/**
	 * Expected rows of cid, checker, status, line and file. Both SCM tests share them, since these
	 * rows do not depend on the SCM.
	 */
	private static final List<String> DEFECT_DETAILS = Arrays.asList("1001,FORWARD_NULL,New,2,src/core.c", "1002,RESOURCE_LEAK,Fixed,4,src/core.c",
			"1003,SQLI,Dismissed,1,src/ui.c", "1004,FB.BC_IMPOSSIBLE_CAST,Triaged,3,src/ui.c", "1005,MISRA C-2012 Rule 10.1,New,1,src/core.c",
			"1006,DEADCODE,New,3,src/core.c", "1007,NULL_RETURNS,New,5,src/core.c", "1008,ATOMICITY,Dismissed,4,src/core.c", "1010,XSS,New,2,src/ui.c");

	@Test
	public void gitBlamesEachDefectOnTheAuthorBeforeItWasFound() throws Exception {
		final File repository = repository();
		// The tool runs with the repository as its working directory, so the defects' relative
		// file paths resolve inside it.
		fOutput = output(tool(repository, with(YEAR_2024, "-url", fUrl, "-user", "admin", "-password", "secret", "-detailed", "-project", "Alpha", "-scm", "git")), "");
		final String report = report(repository);
		// In the git result the third commit's author, whose commit is dated after the report
		// range, gets no row.
		assertEquals(fOutput, Arrays.asList("Alice,2,0,0,0,0,0,0,0,0,0,0,0,1,0,1,0,0,0,0,0,0,0,0,0", "Bob,0,0,0,0,0,0,1,0,0,0,0,1,0,0,0,0,0,0,0,1,0,1,0,0"),
				section(report, "Defects Stats by SCM Author"));
		assertEquals(DEFECT_DETAILS, section(report, "Defect Details"));
	}

	@Test
	public void tfsBlamesEachDefectOnTheAuthorOfTheLine() throws Exception {
		final File repository = repository();
		final ProcessBuilder builder = tool(repository, with(YEAR_2024, "-url", fUrl, "-user", "admin", "-password", "secret", "-detailed", "-project", "Alpha", "-scm", "tfs"));
		// stubs/tfs is put first on the PATH, so commands the tool runs for -scm tfs are looked up
		// there.
		builder.environment().put("PATH", new File("stubs/tfs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		fOutput = output(builder, "");
		final String report = report(repository);
		// Unlike the git run, the third commit's author gets one defect here, matching this test's
		// name, which blames the author of the line.
		assertEquals(fOutput, Arrays.asList("Alice,1,0,0,0,0,0,0,0,0,0,0,0,1,0,1,0,0,0,0,0,0,0,0,0", "Bob,0,0,0,0,0,0,1,0,0,0,0,1,0,0,0,0,0,0,0,1,0,1,0,0",
				"Carol,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"), section(report, "Defects Stats by SCM Author"));
		assertEquals(DEFECT_DETAILS, section(report, "Defect Details"));
	}
}
