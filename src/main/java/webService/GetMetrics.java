/*
 * Command-line entry point that collects metrics from a defect-analysis server over a date window.
 * main parses and cross-checks the options, works out host, port, path and TLS, builds the start
 * and end dates, and obtains the password from an option, a file or a console prompt. It then
 * hands off to either GetMetricsV7 or GetMetricsV9 and prints the elapsed time. getUsersCSV is a
 * separate helper that downloads the server's user list and counts total and recently active
 * users. It reads fMetricsMonths, fHostname and fDebug, which only main sets, so it gives
 * meaningful results only after main has run.
 */
package webService;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.WebServiceException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class GetMetrics {
	
	/**
	 * Server host chosen in main, either from -host or from the -url host; getUsersCSV returns it
	 * as the first element of its result.
	 */
	private static String fHostname;
	/**
	 * Captured once at class load and used by main as the end of the default month-based window.
	 */
	private static Date fToday = new Date();
	/**
	 * When set, failures print a full stack trace instead of a one-line message.
	 */
	private static boolean fDebug;
	
	/**
	 * Length of the reporting window in months. It also sets getUsersCSV's activity window; left
	 * at 0, that window is empty and no user counts as active.
	 */
	private static int fMetricsMonths;

	public static void main(String[] args) {
		
/**
*
* run: $ java -jar sig-metrics.jar
*/

		/* Abort if a Java older than 11 is in use */
		if (Double.parseDouble(System.getProperty("java.class.version")) < 55) {
			// The class version is compared as a number, and 55 is the Java 11 class-file version,
			// so any older runtime exits with status 1.
			System.err.println("Error: Incompatible version of Java used. This version of the tool only supports Java 11");
			System.exit(1);
		}
		
		// Label for the selected period: either the two header-formatted dates joined by "-", or
		// the month count plus "_months". Only the V9 path receives it.
		String range = "";
		long startTime = System.currentTimeMillis();
		
		Option hostOpt = Option.builder("host").desc("(Optional) Hostname of the Coverity server.").required(false).hasArg().type(String.class).build();
		Option portOpt = Option.builder("port").desc("(Optional) Port number.").required(false).hasArg().type(Number.class).build();
		Option pathOpt = Option.builder("path").desc("(Optional) Path to Coverity server.").required(false).hasArg().type(String.class).build();
		Option sslOpt = Option.builder("ssl").desc("(Optional) Enable SSL. (required for https ports - Coverity Connect's SSL certificates may need to be imported in the Java keystore)").required(false).build();
		Option urlOpt = Option.builder("url").desc("(Optional) Url of the Coverity server.").required(false).hasArg().type(String.class).build();
		Option userOpt = Option.builder("user").desc("(Required) Coverity login username.").required(true).hasArg().type(String.class).build();
		Option passOpt = Option.builder("password").desc("(Optional) Coverity login password - will prompt if not provided as an option.").required(false).hasArg().type(String.class).build();
		Option passFileOpt = Option.builder("passfile").desc("(Optional) File containing Coverity login password").required(false).hasArg(true).type(String.class).build();
		Option monthsOpt = Option.builder("months").desc("(Optional) Number of months to gather metrics (default 12 months if not specified.").required(false).hasArg().type(Number.class).build();
		Option dateStartOpt = Option.builder("datestart").desc("(Optional) YYYY-MM-DD Specify the start of a date range to gather metrics. Must be used with -dateend.").required(false).hasArg().type(String.class).build();
		Option dateEndOpt = Option.builder("dateend").desc("(Optional) YYYY-MM-DD Specify the end of a date range to gather metrics. Must be used with -datestart.").required(false).hasArg().type(String.class).build();
		Option projectOpt = Option.builder("project").desc("(Optional) Specify project(s) to run metrics on.  Use quotes and separate project names with a comma to specify multiple projects. Eg \"Project1, Project2\"").required(false).hasArg().type(String.class).build();
		Option streamOpt = Option.builder("stream").desc("(Optional) Specify stream(s) to run metrics on.  Use quotes and separate stream names with a comma to specify multiple streams. Eg \"Stream1, Stream2\"").required(false).hasArg().type(String.class).build();
		Option excludeComponentOpt = Option.builder("excludeComponent").desc("(Optional) Specify component(s) to exclude. Use quotes and separate component names with a comma to specify multiple components.").required(false).hasArg().type(String.class).build();
		Option excludeFindBugsOpt = Option.builder("excludeFindBugs").desc("(Optional) Excludes FindBugs defects.").required(false).build();
		Option excludeMisraOpt = Option.builder("excludeMisra").desc("(Optional) Excludes MISRA defects.").required(false).build();
		Option detailedOpt = Option.builder("detailed").desc("(Optional) Enable detailed metrics mode.").required(false).build();
		Option userStatsOpt = Option.builder("userStats").desc("(Optional) Enable user stats and defect stats by owner.").required(false).build();
		Option commentsOpt = Option.builder("comments").desc("(Optional) Enable defect comments gathering.").required(false).build();
		Option legacyOpt = Option.builder("legacy").desc("(Optional) Uses API v7 to support Coverity Connect versions < 7.6.0.  Cannot be used with -detailed.").required(false).build();
		Option excludeLegacyOpt = Option.builder("excludeLegacy").desc("(Optional) Discard defects marked as Legacy from detailed stats.").required(false).build();
		Option scmOpt = Option.builder("scm").desc("(Optional) Specify an SCM system to gather churn metrics.  Tool must be run from the codebase root.  Supported: git, tfs").required(false).hasArg().type(String.class).build();
		Option debugOpt = Option.builder("debug").desc("(Optional) Show entire stacktrace on exceptions.").required(false).build();

		CommandLineParser parser = new DefaultParser();
		Options options = new Options();
		options.addOption(hostOpt);
		options.addOption(portOpt);
		options.addOption(pathOpt);
		options.addOption(urlOpt);
		options.addOption(userOpt);
		options.addOption(passOpt);
		options.addOption(passFileOpt);
		options.addOption(sslOpt);
		options.addOption(monthsOpt);
		options.addOption(dateStartOpt);
		options.addOption(dateEndOpt);
		options.addOption(projectOpt);
		options.addOption(streamOpt);
		options.addOption(excludeComponentOpt);
		options.addOption(excludeFindBugsOpt);
		options.addOption(excludeMisraOpt);
		options.addOption(detailedOpt);
		options.addOption(userStatsOpt);
		options.addOption(commentsOpt);
		options.addOption(legacyOpt);
		options.addOption(excludeLegacyOpt);
		options.addOption(scmOpt);
		options.addOption(debugOpt);

		HelpFormatter formatter = new HelpFormatter();
		// A null comparator makes the help text list options in the order they were added below,
		// not alphabetically.
		formatter.setOptionComparator(null);
		
		try {
			// Parse errors, including a missing -user, go to the outer catch, which prints usage.
			// Validation errors thrown later are caught by the inner catch, so they print only the
			// message.
			CommandLine cli = parser.parse( options, args);
			System.out.println("=== Coverity SIG Metrics Utility v" + Constants.VERSION + " ===\n");
			
			String server = cli.getOptionValue("host");
			String port = cli.getOptionValue("port");
			String path = cli.getOptionValue("path");
			String url = cli.getOptionValue("url");
			String user = cli.getOptionValue("user");
			String pass = cli.getOptionValue("password");
			String passFile = cli.getOptionValue("passfile");
			boolean ssl = cli.hasOption("ssl");
			String months = cli.getOptionValue("months");
			String dateStart = cli.getOptionValue("datestart");
			String dateEnd = cli.getOptionValue("dateend");
			String project = cli.getOptionValue("project");
			String stream = cli.getOptionValue("stream");
			String excludeComponent = cli.getOptionValue("excludeComponent");
			boolean excludeFindBugs = cli.hasOption("excludeFindBugs");
			boolean excludeMisra = cli.hasOption("excludeMisra");
			boolean detailed = cli.hasOption("detailed");
			boolean userStats = cli.hasOption("userStats");
			boolean comments = cli.hasOption("comments");
			boolean legacy = cli.hasOption("legacy");
			boolean excludeLegacy = cli.hasOption("excludeLegacy");
			String scm = cli.getOptionValue("scm");
			fDebug = cli.hasOption("debug");
			
			// An empty path lets -host/-port runs pass a non-null path to the metrics classes.
			if (path == null) {
				path = "";
			}
			
			try {
				/* check for https */
				if (url != null) {
					if (server != null) {
						throw new MissingOptionException("-url and -host cannot both be specified");
					}
					if (ssl) {
						throw new MissingOptionException("-ssl is not required when using -url");
					}
					
					URL urlObj = new URL(url);
					if (urlObj.getProtocol().equals("https")) {
						ssl = true;
					}
					server = urlObj.getHost();
					port = String.valueOf(urlObj.getPort());
					if (port.equals("-1")) {
						if (ssl) {
							port = "443";
						} else {
							port = "80";
						}
					}
					path = urlObj.getPath();
				} else if (server == null || port == null) {
					throw new MissingOptionException("Coverity server must be specified using either -url or -host -port");
				}
				
				if (detailed && legacy) {
					throw new MissingOptionException("Cannot run in both detailed and legacy mode");
				}
				
				if (scm != null && (!detailed || project == null)) {
					throw new MissingOptionException("-scm requires -detailed and -project <project_name>");
				}
				
				if (scm != null && !scm.equals("git") && !scm.equals("tfs")) {
					throw new MissingOptionException(scm + " not a support SCM system. Supported: git, tfs");
				}
				
				if (pass != null && passFile != null) {
					throw new MissingOptionException("Cannot read password from both -pass and -pass-file");
				}
				
				// Either -months or the explicit -datestart/-dateend pair decides the window. The
				// next check requires that the pair be both given or both absent.
				if (months != null && (dateStart != null || dateEnd != null)) {
					throw new MissingOptionException("Cannot use both -months and -datestart/-dateend");
				}
				
				if ((dateStart != null && dateEnd == null) || (dateStart == null && dateEnd != null)) {
					throw new MissingOptionException("Missing -datestart or -dateend");
				}
				
				if (!detailed && comments) {
					throw new MissingOptionException("-comments requires -detailed to be enabled");
				}
				
				/* default to 12 months */
				try {
					// Integer.parseInt throws on a null or non-numeric value. As a result, both an
					// absent -months and an unparsable one silently fall back to the default.
					fMetricsMonths = Integer.parseInt(months);
				} catch (Exception e) {
					fMetricsMonths = Constants.DEFAULT_METRICS_MONTHS;
				}
				
				XMLGregorianCalendar startDate;
				XMLGregorianCalendar endDate;

				// An explicit range is parsed with SIMPLE_DATE_FORMAT, and a bad date string
				// throws and ends the run with the parse error. Otherwise the window ends now
				// (fToday) and starts fMetricsMonths earlier. The end date is taken before the
				// calendar is moved back.
				if (dateStart != null && dateEnd != null) {
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(Constants.SIMPLE_DATE_FORMAT.parse(dateStart));
					startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
					calendar.setTime(Constants.SIMPLE_DATE_FORMAT.parse(dateEnd));
					endDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
					range = Constants.HEADER_DATE_FORMAT.format(startDate.toGregorianCalendar().getTime()) + "-" +
							Constants.HEADER_DATE_FORMAT.format(endDate.toGregorianCalendar().getTime());
				} else {
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(fToday);
					endDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
					calendar.add(Calendar.MONTH, -fMetricsMonths);
					startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
					range = fMetricsMonths + "_months";
				}
				
				// Stored for getUsersCSV, which has no host of its own to report.
				fHostname = server;
				
				if (ssl) {
					// With TLS on, the default hostname check is replaced process-wide. Only
					// "localhost" or a hostname containing one fixed domain fragment passes, so
					// any other certificate host name fails the handshake.
					HttpsURLConnection.setDefaultHostnameVerifier(
						(String hostname, SSLSession sslSession) -> {
							return (hostname.equals("localhost") || hostname.contains(".coverity.synopsys.com"));
						});
				}
				
				// The password comes from one of three sources. With neither option, it is read
				// from the console without echo; System.console() is null when there is no
				// interactive terminal, so such runs must use -password or -passfile. With
				// -passfile, only the first line of the file is used.
				if (pass == null && passFile == null) {
					Console console = System.console();
					if (console == null) {
						throw new MissingOptionException("No console to prompt for the password: use -password or -passfile");
					}
					pass = new String(console.readPassword("Enter passphrase for user '" + user + "': "));
				} else if (passFile != null) {
					try {
						BufferedReader br = new BufferedReader(new FileReader(passFile));
						pass = br.readLine();
						br.close();
					} catch (Exception e) {
						throw new MissingOptionException("Unable to read password from file " + passFile);
					}
				}
				
				// Project names are split on commas but not trimmed: "A, B" gives "A" and " B".
				// The single-project rule for -scm is checked here, after any password prompt.
				String[] projectNames = null;
				if (project != null) {
					projectNames = project.split(",");
					if (projectNames.length > 1 && scm != null) {
						throw new MissingOptionException("-scm can only be used with a single project");
					}
				}
				
				// Stream and component lists are split on commas and each piece is trimmed, so
				// "S1, S2" becomes "S1" and "S2".
				String[] streamNames = null;
				if (stream != null) {
					streamNames = stream.split(",");
					for (int i = 0; i < streamNames.length; i++) {
						streamNames[i] = streamNames[i].trim();
					}
				}
				
				String[] excludeComponentNames = null;
				if (excludeComponent != null) {
					excludeComponentNames = excludeComponent.split(",");
					for (int i = 0; i < excludeComponentNames.length; i++) {
						excludeComponentNames[i] = excludeComponentNames[i].trim();
					}
				}
				
				// Legacy mode passes only connection settings and dates to GetMetricsV7. The
				// detailed, stream, exclusion, SCM and comment options reach only GetMetricsV9.
				if (legacy) {
					GetMetricsV7 metrics = new GetMetricsV7(server, port, path, user, pass, ssl, startDate, endDate);
					metrics.getMetrics(projectNames);
				} else {
					try {
						GetMetricsV9 metrics = new GetMetricsV9(server, port, path, user, pass, ssl, startDate, endDate, range, fDebug, detailed, projectNames, streamNames, excludeComponentNames,excludeFindBugs,excludeMisra,userStats,scm,comments,excludeLegacy);
						metrics.getMetrics();
					} catch (WebServiceException e) {
						e.printStackTrace();
						return;
					}
				}
				
				long endTime   = System.currentTimeMillis();
				long totalTime = endTime - startTime;
				// Milliseconds are split into hours, minutes and seconds. For example, 3,725,000
				// ms gives 3725 s, which is printed as 01:02:05. Hours wrap at 24, so a run longer
				// than a day shows only the remainder.
				long second = (totalTime / 1000) % 60;
				long minute = (totalTime / (1000 * 60)) % 60;
				long hour = (totalTime / (1000 * 60 * 60)) % 24;
				String time = String.format("%02d:%02d:%02d", hour, minute, second);
				System.out.println("\nCompleted in " + time);
				
			} catch (Exception x) {
				// Any validation or runtime error ends the run here, without the usage text.
				if (fDebug) {
					x.printStackTrace();
				} else {
					System.err.println(x);
				}
			}
		} catch (ParseException e) {
			System.err.println(e);
			formatter.printHelp( "java -jar sig-metrics.jar [OPTIONS]", options );
		}
	}
	
	/**
	 * Downloads the user list CSV from the server root at the fixed config path, using HTTP Basic
	 * authentication. It returns {hostname, total users, active users} as strings. Total counts
	 * every line read, including lines that fail to parse. Active counts lines whose last login
	 * falls strictly between fMetricsMonths ago and now. On a connection or read failure, the
	 * counts reached so far are returned, which is zeros if nothing was read.
	 */
	public static String[] getUsersCSV(String server, String port, String user, String pass, boolean ssl) {
		
		Integer users = 0; //total users
		Integer activeUsers = 0; // users active in last x months
		
		BufferedReader in = null;
		try{
			String protocol = ssl ? "https://" : "http://";
			URL usersFromCim = new URL(protocol + server + ":" + port + "/config/usergroup/users.csv");
			URLConnection conn = usersFromCim.openConnection();
			String userpass = user + ":" + pass;
			// The Basic scheme needs "user:password" Base64-encoded; UTF-8 bytes are used so that
			// non-ASCII credentials encode consistently.
			String auth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes("UTF-8"));
			conn.setRequestProperty("Authorization", auth);
			
			ZonedDateTime now = ZonedDateTime.now();
			// The window is computed with ZonedDateTime from the current instant, not from fToday
			// or the start and end dates used by main.
			ZonedDateTime nMonthsAgo = now.minusMonths(fMetricsMonths);

			in = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			
			String s; 
			System.out.println("Getting user statistics...\n");
			while ((s = in.readLine()) != null) {
				
				try {
					// The counter is incremented before parsing, so a header line or a malformed
					// row still adds to the total.
					users++;
					// Quotes are removed before splitting on commas, so a quoted field that
					// contains a comma shifts the columns, and the login parse for that row fails
					// and is skipped.
					String[] csvLine = s.replaceAll("\"", "").split(","); 

					String lastLoginString = csvLine[Constants.LOGIN_COLUMN];
					// A login field holding several values separated by ";" keeps only the last
					// one; for example, "x;y" becomes "y".
					if (lastLoginString.contains(";")) {
						lastLoginString = lastLoginString.substring(lastLoginString.lastIndexOf(";") + 1);
					}
					
					// The login value must be in ISO offset date-time form. Any other form throws,
					// and the per-line catch skips that row.
					ZonedDateTime last_login = ZonedDateTime.parse(lastLoginString, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
					if (last_login.isAfter(nMonthsAgo) && last_login.isBefore(now) ) {
						activeUsers++;
					}
				
				} catch (Exception e) {
					if (fDebug) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			if (fDebug) {
				e.printStackTrace();
			} else {
			System.err.println(e);
			}
		} finally {
			if (in != null) {
				// Close errors are ignored so that the counts gathered can still be returned.
				try { in.close(); } catch (Exception e) {}
			}
		}
		return new String[] { fHostname, String.valueOf(users), String.valueOf(activeUsers) };
	}
}
