/*
 * Collects defect, snapshot and trend figures for a set of projects from an analysis server's v9
 * SOAP configuration and defect services, and writes them as titled CSV sections into one UTF-8
 * file. The constructor binds both service ports with the given credentials. getMetrics then
 * resolves the project list, opens the output file and, for each project, writes a project row at
 * once. In detailed mode it also pages through every merged defect, filters it and tallies
 * counters in DefectMetrics objects, and can mine comments and source-control authors by running
 * external tools. Rows for the other sections are buffered in lists across all projects and
 * written after the loop, and then the writer is closed. Stream, component, FindBugs and MISRA
 * filters suppress sections whose server-side totals would ignore them.
 */
package webService;

import com.coverity.ws.v9.ComponentMapIdDataObj;
import com.coverity.ws.v9.ComponentMetricsDataObj;
import com.coverity.ws.v9.ConfigurationService;
import com.coverity.ws.v9.ConfigurationServiceService;
import com.coverity.ws.v9.DefectInstanceDataObj;
import com.coverity.ws.v9.DefectService;
import com.coverity.ws.v9.DefectServiceService;
import com.coverity.ws.v9.DefectStateAttributeValueDataObj;
import com.coverity.ws.v9.DefectStateDataObj;
import com.coverity.ws.v9.EventDataObj;
import com.coverity.ws.v9.MergedDefectDataObj;
import com.coverity.ws.v9.MergedDefectIdDataObj;
import com.coverity.ws.v9.MergedDefectsPageDataObj;
import com.coverity.ws.v9.PageSpecDataObj;
import com.coverity.ws.v9.ProjectDataObj;
import com.coverity.ws.v9.ProjectFilterSpecDataObj;
import com.coverity.ws.v9.ProjectIdDataObj;
import com.coverity.ws.v9.ProjectMetricsDataObj;
import com.coverity.ws.v9.ProjectTrendRecordFilterSpecDataObj;
import com.coverity.ws.v9.SnapshotFilterSpecDataObj;
import com.coverity.ws.v9.SnapshotIdDataObj;
import com.coverity.ws.v9.SnapshotInfoDataObj;
import com.coverity.ws.v9.StreamDataObj;
import com.coverity.ws.v9.StreamDefectDataObj;
import com.coverity.ws.v9.StreamDefectFilterSpecDataObj;
import com.coverity.ws.v9.StreamIdDataObj;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import org.json.JSONObject;

/**
 * Holds one run's connection settings, filters and date window, the two service ports and the
 * output writer chain. getMetrics drives everything else. calculateProjectStats is also public,
 * but it writes through fMetricsCsvWriter, so openMetricsFile must already have run.
 */
public class GetMetricsV9 {

	/**
	 * Both ports are built once in the constructor and shared by every query method; configuration
	 * calls (projects, snapshots) use the first, defect and metrics calls use the second.
	 */
	private ConfigurationService fConfigurationService;
	private DefectService fDefectService;
	
	private String fHostname;
	private String fPort;
	private String fPath;
	private String fUser;
	private String fPassword;
	private boolean fSSL;
	private boolean fDetailed;
	/**
	 * Null means all projects; otherwise each entry is trimmed and sent as a name pattern, and
	 * results of all patterns are appended, so a project matched by two patterns appears twice.
	 */
	private String[] fProjectNames;
	/**
	 * Null disables stream filtering; otherwise only defects first detected in a listed stream are
	 * kept, only listed streams feed comment counts, and several project-wide sections are
	 * suppressed.
	 */
	private String[] fStreamNames;
	/**
	 * Components named here drop their defects in detailed mode, are left out of the component
	 * section, and suppress the project stats and project trends rows.
	 */
	private String[] fExcludeComponentNames;
	private boolean fExcludeFindBugs;
	private boolean fExcludeMisra;
	private boolean fShowUserStats;
	/**
	 * Null turns authorship mining off; the code acts on the values "tfs" and "git" and on no
	 * other value.
	 */
	private String fSCM;
	private boolean fComments;
	private boolean fExcludeLegacy;

	/**
	 * The window for "period" figures; the comparisons in inMetricsPeriod treat both ends as
	 * exclusive, and the same dates bound triage history, trend records and snapshot lists.
	 */
	private XMLGregorianCalendar fStartDate; 
	private XMLGregorianCalendar fEndDate; 

	/**
	 * Captured once at construction, it dates the output file name and is the "now" for every
	 * outstanding-age figure, so all ages in one run are measured against the same instant.
	 */
	private Date fToday = new Date();
	
	private boolean fDebug;
	/**
	 * Used only as a text prefix in column headers, so a label "q1" yields a column named
	 * "q1_fixed_high_impact".
	 */
	private String fMetricsRange;

	private List<ProjectDataObj> fProjects;

	/**
	 * Writer chain: fMetricsFile receives bytes from fFileWriter (UTF-8), which fMetricsCsvWriter
	 * writes rows into; the version banner and one extra newline bypass the CSV writer and go
	 * straight to fFileWriter, interleaved with the rows in call order.
	 */
	private OutputStreamWriter fFileWriter;
	private FileOutputStream fMetricsFile;
	private CSVWriter fMetricsCsvWriter;

	/**
	 * Copies every setting into fields and binds both service ports. A malformed URL is printed
	 * and rethrown, so the caller never gets an object whose service fields are unset.
	 */
	public GetMetricsV9(String server, String port, String path, String user, String pass, boolean ssl,
			XMLGregorianCalendar startDate, XMLGregorianCalendar endDate, String range,
			boolean debug, boolean detailed, String[] projectNames, String[] streamNames, String[] excludeComponentNames, boolean excludeFindBugs, boolean excludeMisra, boolean showUserStats, String scm, boolean comments, boolean excludeLegacy) throws MalformedURLException {
		
		fMetricsRange = range;
		fStartDate = startDate;
		fEndDate = endDate;
		fHostname = server;
		fPort = port;
		fPath = path;
		fUser = user;
		fPassword = pass;
		fSSL = ssl;
		fDebug = debug;
		fDetailed = detailed;
		// Starts empty; setProjectList only appends to it.
		fProjects = new ArrayList<ProjectDataObj>();
		fProjectNames = projectNames;
		fStreamNames = streamNames;
		fExcludeComponentNames = excludeComponentNames;
		fExcludeFindBugs = excludeFindBugs;
		fExcludeMisra = excludeMisra;
		fShowUserStats = showUserStats;
		fSCM = scm;
		fComments = comments;
		fExcludeLegacy = excludeLegacy;
		
		
		try {
			// Configuration port first, then defect port; if the first URL is malformed the second
			// is never built, and the exception propagates.
			fConfigurationService = getCS(server, port, path, user, pass, ssl);
			fDefectService = getDS(server, port, path, user, pass, ssl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		}
		
	}
	/**
	 * Fills fProjects from the server. One filter object is reused: for each name its pattern is
	 * overwritten and the matches appended; with no names the bare filter is sent once to ask for
	 * all projects. An exception stops the remaining names but keeps what was found so far. If the
	 * list is still empty the JVM exits with status 1, so getMetrics never continues without
	 * projects.
	 */
	private void setProjectList(final String[] projectNames) {
		ProjectFilterSpecDataObj projectFilter;
		
		try {
			projectFilter = new ProjectFilterSpecDataObj();
			if (projectNames != null) {
				for (String name : projectNames) {
					// Surrounding spaces are removed before the name becomes the server-side
					// pattern, so " core " matches like "core".
					name = name.trim();
					System.out.println("Getting project '" + name + "'...");
					projectFilter.setNamePattern(name);
					fProjects.addAll(fConfigurationService.getProjects(projectFilter));
				}
			} else {
				System.out.println("Getting all projects...");
				fProjects.addAll(fConfigurationService.getProjects(projectFilter));
			}
		} catch (Exception e) {
			System.out.println("ERROR retrieving project information");
			if (fDebug) {
				System.out.println(e);
				e.printStackTrace();
			}
		}
		System.out.println("Found " + fProjects.size() + " project(s)!");
		// Exiting here happens before openMetricsFile, so a run that finds no projects leaves no
		// output file behind.
		if (fProjects.isEmpty()) {
			System.exit(1);
		}
		
	}
	/**
	 * Creates the output file in the working directory, named from the host and today's date in
	 * the shared output format, and writes a two-line version banner plus a blank line ahead of
	 * any CSV row. Failures are reported and rethrown, so getMetrics stops before any section is
	 * written.
	 */
	private void openMetricsFile() throws IOException {

		try {
			// For host "srv" the name is "srv_software_integrity_metrics_" followed by fToday
			// formatted with Constants.OUTPUT_FILE_DATE_FORMAT and ".csv"; a second run on the
			// same date overwrites the file.
			fMetricsFile = new FileOutputStream(fHostname + "_software_integrity_metrics_" + Constants.OUTPUT_FILE_DATE_FORMAT.format(fToday) + ".csv");
			fFileWriter = new OutputStreamWriter(fMetricsFile, StandardCharsets.UTF_8);
			fFileWriter.write("SIG Metrics Utility Version\n" + Constants.VERSION + "\n\n"); 
			// Rows are comma-separated; every writeNext call in this class passes false, so cells
			// are quoted only where opencsv finds it necessary.
			fMetricsCsvWriter = new CSVWriter(fFileWriter, ',');

		} catch (Exception e) {
			System.out.println("ERROR opening metrics file");
			if (fDebug) {
				System.out.println(e);
			}
			throw e;
		}
		
	}
	/**
	 * Flattens a defect's triage attributes into a name-to-value map. If a name repeats, the later
	 * value wins. Callers read "DefectStatus", "Severity", "Classification", "Owner" and "Legacy"
	 * from it and assume those keys are present.
	 */
	Map<String,String> getAttributes(final MergedDefectDataObj defect) {
		Map<String,String> attributeMap = new HashMap<String,String>();

		List<DefectStateAttributeValueDataObj> attributes = defect.getDefectStateAttributeValues();
		
		for (DefectStateAttributeValueDataObj attribute:attributes) {
			attributeMap.put(attribute.getAttributeDefinitionId().getName(), attribute.getAttributeValueId().getName());
		}
		
		return attributeMap;
	}
	/**
	 * Adds comment counts and source-control authorship for one project's already filtered
	 * defects. CIDs last detected in the period are batched 100 at a time and sent to
	 * getStreamDefects with history and instances for the same window. Each per-stream record from
	 * a stream allowed by the stream filter is checked for a real comment. When mining is on, its
	 * main event line is also traced to an author. The method appends one comment-count row for
	 * the project and one 24-column row for each author found.
	 */
	private void getCommentAndSCMMetrics(final ProjectDataObj project, List<MergedDefectDataObj> defectDataList, List<String[]> defectDetailsCsv, List<String[]> defectCommentsCsv, List<String[]> netScmDefectsCsv) throws Exception {

		int total = 0;
		int defectCount = 0;
		// A set, so a CID reported by several streams, or with many comments, counts once toward
		// comment_count.
		Set<Long> cidsWithComments = new HashSet<Long>();
		// Author to 24 counters, created per call, so rows in netScmDefectsCsv are per project: an
		// author active in three projects gets three rows.
		Map<String, Integer[]> scmDefectsMap = new HashMap<String, Integer[]>();

		// Neither feature requested: no extra service calls are made and no comment or SCM row is
		// added for this project.
		if (!fComments && fSCM == null) {
			return;
		}
		List<List<MergedDefectIdDataObj>> defectDataIdList = new ArrayList<List<MergedDefectIdDataObj>>();
		List<MergedDefectDataObj> newList;
		
		int myCount;
		// Split the request into chunks of at most 100 defects
		int i = 0;
		// Chunking example: 250 defects gives passes with i = 0, 100, 200 and myCount = 100, 100,
		// 50. A chunk whose defects are all outside the period yields an empty id list, which is
		// skipped below.
		int totalCount = defectDataList.size();
		while (i < totalCount) {
			myCount = (totalCount-i > 100 ? 100 : (totalCount-i));
			// subList is a view of the caller's list; it is only read here.
			newList = defectDataList.subList(i, i+myCount);
			final List<MergedDefectIdDataObj> newIdList = new ArrayList<MergedDefectIdDataObj>();
			
			for (final MergedDefectDataObj defect:newList) {
				// If the defect was last detected within the time range we're querying, process it
				if (inMetricsPeriod(defect)) {
					final MergedDefectIdDataObj newId = new MergedDefectIdDataObj();
					newId.setCid(defect.getCid());
					newIdList.add(newId);
				}
			}
			
			i+=myCount;
			defectDataIdList.add(newIdList);
		}
		for (final List<MergedDefectIdDataObj> defectIds:defectDataIdList) {
			if (!defectIds.isEmpty()) {
				final StreamDefectFilterSpecDataObj filter = new StreamDefectFilterSpecDataObj();
				// History is needed for the comment scan and defect instances for the event scan;
				// both are limited to triage states inside the period.
				filter.setDefectStateEndDate(fEndDate);
				filter.setDefectStateStartDate(fStartDate);
				filter.setIncludeHistory(true);
				filter.setIncludeDefectInstances(true);
				final List<StreamDefectDataObj> streamDefectData = fDefectService.getStreamDefects(defectIds, filter);
				
				// Counts only in-period CIDs while totalCount is every defect, so the progress
				// line can finish below the total.
				defectCount+=defectIds.size(); 
				System.out.print("\rGetting triage history and events for " + defectCount + " of " + totalCount +" defects...");
				
				for (final StreamDefectDataObj streamDefect:streamDefectData) {
					// A CID can return one record per stream; with a stream filter, records from
					// other streams are ignored for both comments and authorship.
					if (fStreamNames == null || Arrays.asList(fStreamNames).contains(streamDefect.getStreamId().getName())) {
						// Look for comments
						if (fComments) {
							// History states are scanned in the order returned; the first
							// non-empty Comment value sets the CID and the exit flag stops both
							// loops, so the remaining states are not read.
							for (final DefectStateDataObj state:streamDefect.getHistory()) {
								boolean exit = false;
								for (final DefectStateAttributeValueDataObj history:state.getDefectStateAttributeValues()) {
									if (history.getAttributeDefinitionId().getName().equals("Comment") && !history.getAttributeValueId().getName().isEmpty()) {
										// This exact text marks an automatic triage note, not a
										// user comment, so it does not count.
										if (!history.getAttributeValueId().getName().equals("default triage, overridden by manual triage")) {
											cidsWithComments.add(streamDefect.getCid());
											exit = true;
											break;
										}
									}
								}
								if (exit) {
									break;
								}
							}
						}
						
						// Get SCM info about main event lines
						if (fSCM != null && fStreamNames == null && fExcludeComponentNames == null && !fExcludeFindBugs && !fExcludeMisra) {
							// Reached only when no stream, component, FindBugs or MISRA filter is
							// active. Each defect instance is searched for its main event, and the
							// break at the end leaves the event loop after the first one.
							for (final DefectInstanceDataObj defectInstance:streamDefect.getDefectInstances()) {
								for (final EventDataObj event:defectInstance.getEvents()) {
									if (event.isMain()) {
										String[] command;
										final long cid = streamDefect.getCid();
										final String checker = streamDefect.getCheckerName();
										final int lineNumber = event.getLineNumber();
										String filename = event.getFileId().getFilePathname();
										String firstDetected = "";
										// Linear scan of the project's full defect list to find
										// this CID's first-detected date; if it is not found the
										// date stays empty, which git uses as the --before value.
										for (final MergedDefectDataObj mergedDefect:defectDataList) {
											if (mergedDefect.getCid() == cid) {
												firstDetected = Constants.SIMPLE_DATE_FORMAT.format(mergedDefect.getFirstDetected().toGregorianCalendar().getTime());
												break;
											}
										}
										String status = "";
										// The leading slash is dropped, so the path is resolved
										// against the working directory of this process, where
										// both tools are run.
										if (filename.startsWith("/")){
											filename = filename.substring(1, filename.length());
										}
										final List<DefectStateAttributeValueDataObj> attributes = streamDefect.getDefectStateAttributeValues();
										
										// Get current defect status
										for (final DefectStateAttributeValueDataObj attribute:attributes) {
											final String attributeId = attribute.getAttributeDefinitionId().getName();
											final String attributeValue = attribute.getAttributeValueId().getName();
											if (attributeId.equals("DefectStatus")) {	
												status =  attributeValue;
												break;
											}
										}
										
										// Add defect detail to defect detail csv
										defectDetailsCsv.add(new String[] {
												String.valueOf(cid), 
												checker, 
												status, 
												String.valueOf(lineNumber), 
												filename });
										
										// Two steps: "tfpt annotate" on the file, taking the
										// changeset that heads the event's line, then "tf
										// changeset" on it, taking the user. For example, the
										// annotated line "1234 int x;" gives changeset "1234", and
										// "User: dev1" gives author "dev1". If the line is not
										// reached, no author is counted.
										if (fSCM.equals("tfs")) {
											command = new String[]{"tfpt","annotate","/noprompt",filename}; 
											if (fDebug) {
												System.out.println(Arrays.toString(command));
											}
			            
							                try{
							                    ProcessBuilder builder = new ProcessBuilder(command);
							                    // Merging stderr into stdout lets one reader drain
							                    // the process, so it cannot block on a full error
							                    // pipe; error text is then parsed as if it were
							                    // annotate output.
							                    builder.redirectErrorStream(true);
							                    final Process p = builder.start();
							                    String changeset = null;
							                    
							                    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
							                    String line;
							                    int num = 0;
							                    while ((line = br.readLine()) != null) {
							                    	// Blank output lines are neither counted nor
							                    	// matched, so the event's line number is compared
							                    	// against the count of non-empty lines only.
							                    	if (!line.isEmpty()) {
							                    		num++;
							        					
							        					if (num == lineNumber) {
							        						// A matched line with no space makes indexOf return
							        						// -1 and substring throw; the catch below reports it
							        						// and gives up on this defect.
							        						changeset = line.substring(0, line.indexOf(' '));
							        						if (fDebug) {
							        							System.out.println("Changeset: "+changeset);
							        						}
							        					}
							    					}
							                    }
							                    // Output is read to its end before waiting, so the
							                    // child cannot stall writing into an undrained pipe.
							                    p.waitFor();
							                    br.close();
							                    p.destroy();
					            	
							                    if (changeset != null) {
								                	command = new String[]{"tf","changeset","/noprompt",changeset};
								                	if (fDebug) {
								                		System.out.println(Arrays.toString(command));
								                	}
								                    builder = new ProcessBuilder(command);
								                    builder.redirectErrorStream(true);
								                    final Process p2 = builder.start();
							
								                    br = new BufferedReader(new InputStreamReader(p2.getInputStream()));
								                    while ((line = br.readLine()) != null) {
								                    	if (line.startsWith("User:")) {
								                    		// Everything after the first space is the author;
								                    		// one count is made per "User:" line found.
								                    		final String author = line.substring(line.indexOf(' ')+1, line.length());
								                    		
								                    		countScmDefect(scmDefectsMap, author, checker, status);
								                    	}
								                    }
								                    p2.waitFor();
								                    br.close();
								                    p2.destroy();
							                    }
							                    // Ends the event loop after the one tfs attempt,
							                    // whether or not a changeset was found, so the git
							                    // branch below is never reached from here.
							                    break;
							                } catch (Exception e){
							                	if (fDebug) {
							                		e.printStackTrace();
							                	} else {
							                		System.err.println(e);
							                	}
							                	break;
							                }
										}
										// Finds the newest commit before the defect's
										// first-detected date, then blames only the event's line
										// at that commit in porcelain form. The output line
										// "commit abc123" gives revision "abc123", and "author Dev
										// One" gives "Dev One". A line number of 0 skips both
										// commands.
										if (fSCM.equals("git") ) {
											String author = "";
											if (lineNumber != 0) {
												try{
													command = new String[]{"git","log","-n","1","--before=" + firstDetected};
													if (fDebug) {
														System.out.println(Arrays.toString(command));
													}
								                    ProcessBuilder builder = new ProcessBuilder(command);
								                    builder.redirectErrorStream(true);
								                    Process p = builder.start();
				
								                    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
								                    String line;
								                    String revision = null;
								                    while ((line = br.readLine()) != null) {
								                    	// The first line that starts with "commit" is taken;
								                    	// if none appears, revision stays null and blame is
								                    	// not run.
								                    	if (!line.isEmpty() && line.startsWith("commit")) {
								    						revision = line.substring(line.indexOf(' ')+1, line.length());
								    						break;
								    					}
								                    }
								                    p.waitFor();
								                    br.close();
								                    p.destroy();
									            				    	
								                    if (revision != null ) {
								                    	// -L n,n limits blame to the single event line; -p
								                    	// asks for porcelain output, whose header lines
								                    	// begin with keywords such as author.
								                    	command = new String[]{"git","blame","-L",lineNumber+","+lineNumber,revision,filename,"-p"};
									                	if (fDebug) {
									                		System.out.println(Arrays.toString(command));
									                	}
									                    builder = new ProcessBuilder(command);
									                    builder.redirectErrorStream(true);
									                    p = builder.start();
					
									                    br = new BufferedReader(new InputStreamReader(p.getInputStream()));
									                    while ((line = br.readLine()) != null) {
									                    	// The first line starting with "author" is taken and
									                    	// the search stops there.
									                    	if (!line.isEmpty() && line.startsWith("author")) {
									    						author = line.substring(line.indexOf(' ')+1, line.length());
									    						break;
									    					}
									                    }
									                    p.waitFor();
									                    br.close();
									                    p.destroy();
								                    }
												} catch (Exception e){
													if (fDebug) {
														e.printStackTrace();
													} else {
														System.err.println(e);
													}
												}
											}
											// Failures, a zero line number or no match all fall
											// back to "Unassigned", so every main event is counted
											// under some author.
											if (author.isEmpty()) {
												author = "Unassigned";
											}
											countScmDefect(scmDefectsMap, author, checker, status);
										}
										// Stops at the first main event of this instance.
										break;
									} // main event
								}
							}
						} // if SCM
					}
				}
			}
		}
		if (total > 0) {
			if (fComments || fSCM != null) {
				System.out.println();
			}
		}
		// One row per project whenever comments are on, even when the count is 0.
		if (fComments) {
			defectCommentsCsv.add(new String[]{
				fHostname, 
				project.getId().getName(),
				String.valueOf(cidsWithComments.size())});
		}
		// Add up totals and add to scm csv
		if (fSCM != null) {
			// HashMap iteration gives no fixed author order. The 24 values follow
			// scmDefectsCsvHeader because both use the same slot layout.
			for (Map.Entry<String, Integer[]> entry : scmDefectsMap.entrySet()) {
				netScmDefectsCsv.add(new String[] {
						entry.getKey(),
						String.valueOf(entry.getValue()[0]),
						String.valueOf(entry.getValue()[1]),
						String.valueOf(entry.getValue()[2]),
						String.valueOf(entry.getValue()[3]),
						String.valueOf(entry.getValue()[4]),
						String.valueOf(entry.getValue()[5]),
						String.valueOf(entry.getValue()[6]),
						String.valueOf(entry.getValue()[7]),
						String.valueOf(entry.getValue()[8]),
						String.valueOf(entry.getValue()[9]),
						String.valueOf(entry.getValue()[10]),
						String.valueOf(entry.getValue()[11]),
						String.valueOf(entry.getValue()[12]),
						String.valueOf(entry.getValue()[13]),
						String.valueOf(entry.getValue()[14]),
						String.valueOf(entry.getValue()[15]),
						String.valueOf(entry.getValue()[16]),
						String.valueOf(entry.getValue()[17]),
						String.valueOf(entry.getValue()[18]),
						String.valueOf(entry.getValue()[19]),
						String.valueOf(entry.getValue()[20]),
						String.valueOf(entry.getValue()[21]),
						String.valueOf(entry.getValue()[22]),
						String.valueOf(entry.getValue()[23])
				});
			}
		}
	}

	/* Counts a defect of the author by category (8) and status (outstanding, fixed, dismissed) in 24 slots. */
	private void countScmDefect(final Map<String, Integer[]> scmDefectsMap, final String author, final String checker, final String status) {
		// Slot = 3 × category + offset, with outstanding (New or Triaged) 0, fixed 1 and dismissed
		// 2. Categories run crash, memory corruption, unintended behaviour, race, security, hang,
		// leak, maintainability. Example: a security checker in Fixed lands in 3 × 4 + 1 = 13. Any
		// other status, or a checker in no category, leaves the counters unchanged but still
		// records the author with its current values.
		Integer[] scmDefects = scmDefectsMap.get(author);
		if (fDebug) {
			System.out.println("Author: "+ author);
		}

		if (scmDefects == null) {
			scmDefects = new Integer[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		}
		// Categories are tested in a fixed order and the first list containing the checker wins,
		// so a checker listed twice is counted once.
		if (Arrays.asList(Constants.PROGRAM_CRASH).contains(checker)) {
			if (status.equals("New") || status.equals("Triaged")) {
				scmDefects[0]++;
			} else if (status.equals("Fixed")) {
				scmDefects[1]++;
			} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
				scmDefects[2]++;
			}
		} 
		else if (Arrays.asList(Constants.MEMORY_CORRUPTION).contains(checker) ) { 
			if (status.equals("New") || status.equals("Triaged")) {
				scmDefects[3]++;
			} else if (status.equals("Fixed")) {
				scmDefects[4]++;
			} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
				scmDefects[5]++;
			}
		} 
		else if (Arrays.asList(Constants.UNINTENDED_BEHAVIOR).contains(checker)) {	
			if (status.equals("New") || status.equals("Triaged")) {
				scmDefects[6]++;
			} else if (status.equals("Fixed")) {
				scmDefects[7]++;
			} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
				scmDefects[8]++;
			}
		} 
		else if (Arrays.asList(Constants.RACE_CONDITION).contains(checker)) {
			if (status.equals("New") || status.equals("Triaged")) {
				scmDefects[9]++;
			} else if (status.equals("Fixed")) {
				scmDefects[10]++;
			} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
				scmDefects[11]++;
			}
			
		} else if (Arrays.asList(Constants.SECURITY).contains(checker)) {
			if (status.equals("New") || status.equals("Triaged")) {
				scmDefects[12]++;
			} else if (status.equals("Fixed")) {
				scmDefects[13]++;
			} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
				scmDefects[14]++;
			}
		} 
		else if (Arrays.asList(Constants.PROGRAM_HANG).contains(checker)) {
			if (status.equals("New") || status.equals("Triaged")) {
				scmDefects[15]++;
			} else if (status.equals("Fixed")) {
				scmDefects[16]++;
			} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
				scmDefects[17]++;
			}
		} 
		else if (Arrays.asList(Constants.RESOURCE_LEAK).contains(checker)) {
			if (status.equals("New") || status.equals("Triaged")) {
				scmDefects[18]++;
			} else if (status.equals("Fixed")) {
				scmDefects[19]++;
			} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
				scmDefects[20]++;
			}
		}
		else if (Arrays.asList(Constants.CODE_MAINTAINABILITY).contains(checker)) {
			if (status.equals("New") || status.equals("Triaged")) {
				scmDefects[21]++;
			} else if (status.equals("Fixed")) {
				scmDefects[22]++;
			} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
				scmDefects[23]++;
			}
		}

		// Needed only for a fresh array; an existing one was already updated in place.
		scmDefectsMap.put(author, scmDefects);
	}

	/**
	 * True only when the last-detected time lies strictly between the start and end dates; a
	 * defect last seen exactly at either bound is outside the period.
	 */
	private boolean inMetricsPeriod(final MergedDefectDataObj defect) {
		return (defect.getLastDetected().compare(fStartDate) > 0 && defect.getLastDetected().compare(fEndDate) < 0);
	}
	/**
	 * Same strict window, applied to the first-detected time; feeds only the first-detected age
	 * averages.
	 */
	private boolean inMetricsPeriodFirstDetected(final MergedDefectDataObj defect) {
		return (defect.getFirstDetected().compare(fStartDate) > 0 && defect.getFirstDetected().compare(fEndDate) < 0);
	}
	/**
	 * Matches any first-detected-by value containing the text, not only an exact match.
	 */
	private boolean isPreviewDefect(final MergedDefectDataObj defect) {
		return (defect.getFirstDetectedBy().contains("PREVIEW_REPORT"));
	}
	/**
	 * Adds one row for a defect in the period that came from a preview report. The status cell is
	 * the value of whichever triage attribute the server lists first, not a lookup by name.
	 */
	private void addToPreviewDefectsCSV(final ProjectDataObj project, final MergedDefectDataObj defect, List<String[]> previewDefectsCsv) {
		String status;
					
		final List<DefectStateAttributeValueDataObj> attributes = defect.getDefectStateAttributeValues();
		status = attributes.get(0).getAttributeValueId().getName();
		previewDefectsCsv.add(new String[]{
				fHostname,
				project.getId().getName(),
				String.valueOf(defect.getCid()),
				defect.getCheckerName(),
				status});		
	}

	/**
	 * Fetches every merged defect of the project page by page, then drops those caught by the
	 * stream, component, FindBugs, MISRA or legacy filters, counting each drop by reason. The
	 * survivors, in server order, feed all detailed statistics. A service error stops paging but
	 * still filters and returns whatever pages were already collected.
	 */
	private List<MergedDefectDataObj> getAllDefectsDetails(final ProjectDataObj project) {
		int index = 0;
		int total = 0;
		
		PageSpecDataObj pageSpec = new PageSpecDataObj(); 
		pageSpec.setPageSize(Constants.PAGE_SPEC_DEFAULT_SIZE);
		pageSpec.setStartIndex(index);
		
		List<MergedDefectDataObj> newDefects = new ArrayList<MergedDefectDataObj>();
		
		try {
			// A null filter means no server-side filtering, so every defect in the project scope
			// is returned, hence the "all time" message.
			MergedDefectsPageDataObj allDefects = fDefectService.getMergedDefectsForProjectScope(project.getId(), null, pageSpec);
			newDefects.addAll(allDefects.getMergedDefects());
			total = allDefects.getTotalNumberOfRecords();
			
			System.out.println("Found " + total + " defects (all time)...");

			// Paging example with pages of 100 and 250 records: the first call covers 0–99; the
			// loop then asks for 100 and 200 and breaks when index + 100 reaches 250 or more.
			if (total > Constants.PAGE_SPEC_DEFAULT_SIZE) { // More records than fit in one page, so paginate.
				while (true) {
					if (index+Constants.PAGE_SPEC_DEFAULT_SIZE >= total) {
						break;
					}
					index += Constants.PAGE_SPEC_DEFAULT_SIZE;
					pageSpec.setStartIndex(index);
					allDefects = fDefectService.getMergedDefectsForProjectScope(project.getId(), null, pageSpec);
					newDefects.addAll(allDefects.getMergedDefects());
					System.out.print("\rRetrieving " + newDefects.size() + " of " + total + " defects...");
				}
			} else {
				System.out.print("Retrieving " + total + " of " + total +" defects...");
			}
		} catch (Exception e) {
			System.out.println("ERROR retrieving defect data");
			if (fDebug) {
				System.out.println(e);
			}
		}

		DefectMetrics defectStats = new DefectMetrics();
		List<MergedDefectDataObj> defectDataListAll= new ArrayList<MergedDefectDataObj>();
		
		// A defect can match several filters; each matching counter increments, so the printed
		// skip counts can add up to more than the number of defects dropped.
		for (final MergedDefectDataObj defect:newDefects) {
			final Map<String,String> attributes = getAttributes(defect);
			boolean skip = false;
			// Only the stream where the defect was first detected is compared, not every stream it
			// occurs in.
			if (fStreamNames != null && !Arrays.asList(fStreamNames).contains(defect.getFirstDetectedStream())) {
				// If the defect is in a stream that is not being queried, skip it.
				defectStats.increment("streamSkippedCount");
				skip = true;
			}
			if (fExcludeComponentNames != null && Arrays.asList(fExcludeComponentNames).contains(defect.getComponentName())) {
				defectStats.increment("excludeComponentCount"); 
				skip = true;
			}
			// A substring test, so any checker name containing "FB." anywhere is excluded.
			if (fExcludeFindBugs && defect.getCheckerName().contains("FB.")) {
				defectStats.increment("excludeFindBugsCount"); 
				skip = true;
			}
			if (fExcludeMisra && defect.getCheckerName().contains("MISRA")) {
				defectStats.increment("excludeMisraCount"); 
				skip = true;
			}
			// Reads the Legacy attribute and excludes the defect when its value contains "True".
			if (fExcludeLegacy && attributes.get("Legacy").contains("True")) {
				defectStats.increment("excludeLegacyCount");
				skip = true;
			}
			if (skip) {
				continue;
			}
			
			defectDataListAll.add(defect);
		}
		System.out.println("\n");
		System.out.println("Total Defects:"+defectDataListAll.size());
		
		// These messages use print, so several skip reasons appear run together on one line,
		// closed by the println below.
		if (defectStats.get("streamSkippedCount") > 0) {
			System.out.print("Skipped " + defectStats.get("streamSkippedCount") + " defects due to stream filter"); 
		}
		if (defectStats.get("excludeComponentCount") > 0) {
			System.out.print("Skipped " + defectStats.get("excludeComponentCount") + " defects due to component filters."); 
		}
		if (defectStats.get("excludeFindBugsCount") > 0) {
			System.out.print("Skipped " + defectStats.get("excludeFindBugsCount") + " defects due to FindBugs filters."); 
		}
		if (defectStats.get("excludeMisraCount") > 0) {
			System.out.print("Skipped " + defectStats.get("excludeMisraCount") + " defects due to MISRA filters."); 
		}
		if (defectStats.get("excludeLegacyCount") > 0) {
			System.out.print("Skipped " + defectStats.get("excludeLegacyCount") + " defects due to Legacy filter."); 
		}
		System.out.println();
		
		return defectDataListAll;
	}
	
	/**
	 * Builds the project's summary row: host, name, description, lines of code, defects per
	 * thousand lines, outstanding count, stream names, linked stream names, component maps, and
	 * earliest and latest snapshot dates. In detailed mode it also appends that project's snapshot
	 * rows. The row is written immediately, unlike the buffered sections, and only when no filter
	 * is active.
	 */
	public void calculateProjectStats(final ProjectDataObj project, List<String[]> snapshotTrendsCsv) {

		System.out.println("Getting project stats...");
		
		List<String> projectStateCSVLine = new ArrayList<String>();
		
		projectStateCSVLine.add(fHostname);
		projectStateCSVLine.add(project.getId().getName());
		projectStateCSVLine.add(project.getDescription());
		Integer loc = getProjectLoc(project.getId());
		
		// A LOC of null or 0 becomes an empty cell, and the density below is left empty as well.
		projectStateCSVLine.add(loc!=null&&loc!=0 ? String.valueOf(loc) : "");
		Integer outstanding = getProjectOustandingCount(project.getId());
		
		if (loc != null && loc>0 && outstanding != null) {
			// Density is per thousand lines: 45 outstanding over 30000 lines gives 45 / 30000 ×
			// 1000 = 1.5, printed with at most two decimals, so 2.3456 prints as "2.35".
			double density = ((double) outstanding/loc)*1000;
			
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			projectStateCSVLine.add(df.format(density));
		} else {
			projectStateCSVLine.add("");
		}
		if (outstanding != null) {
			projectStateCSVLine.add(String.valueOf(outstanding));
		} else {
			projectStateCSVLine.add("");
		}

		String first_snapshot = "";
		String latest_snapshot = "";
	
		List<GregorianCalendar> firstSnapshots = new ArrayList<GregorianCalendar>();
		List<GregorianCalendar> latestSnapshots = new ArrayList<GregorianCalendar>();

		// Streams and stream links are visited together; an error on one stream is reported and
		// only that stream is skipped.
		Stream.concat(project.getStreams().stream(),project.getStreamLinks().stream()).forEach(
				stream -> {
					try {
						if (fDetailed) {
							System.out.println("Getting Snapshots for stream: "+stream.getId().getName());					
							snapshotTrendsCsv.addAll(getSnapshotTrends(project.getId(), stream.getId()));
						}
						
						// Collect the first and last snapshot dates of the stream.
						List<SnapshotIdDataObj> snapshotIds = getSnapshotIdsFromStream(stream.getId());
						// A null id list (lookup failed) or an empty one skips the info call, so
						// that stream adds no dates.
						List<SnapshotInfoDataObj> snapshots = snapshotIds != null && !snapshotIds.isEmpty() ? fConfigurationService.getSnapshotInformation(snapshotIds) : new ArrayList<SnapshotInfoDataObj>();
	
						if (!snapshots.isEmpty()) {
							// The first element of the snapshot info list is taken as the stream's
							// earliest snapshot and the last as its latest.
							firstSnapshots.add(snapshots.get(0).getDateCreated().toGregorianCalendar());
							latestSnapshots.add(snapshots.get(snapshots.size()-1).getDateCreated().toGregorianCalendar());
						}
					} catch (Exception e) {
						System.out.println("ERROR retrieving snapshot information - skipping stream...");
						if (fDebug) {
							System.out.println(e);
						}
					}					
				}
		);
		// Across streams the earliest of the firsts and the latest of the lasts are kept; with no
		// snapshots at all both cells stay empty.
		if (!firstSnapshots.isEmpty() && !latestSnapshots.isEmpty()) {
			first_snapshot = Constants.SIMPLE_DATE_FORMAT.format(Collections.min(firstSnapshots).getTime());
			latest_snapshot = Constants.SIMPLE_DATE_FORMAT.format(Collections.max(latestSnapshots).getTime());
		}

		final String streamsString = project.getStreams().stream()
				.map(StreamDataObj::getId)
				.map(StreamIdDataObj::getName)
				.collect(Collectors.joining(","));
		final String linkedStreamsString = project.getStreamLinks().stream()
				.map(StreamDataObj::getId)
				.map(StreamIdDataObj::getName)
				.collect(Collectors.joining(","));
		// One map name per stream or link, joined as is, so streams sharing a map repeat its name.
		final String componentMaps = Stream.concat(project.getStreams().stream(),project.getStreamLinks().stream())
				.map(StreamDataObj::getComponentMapId)
				.map(ComponentMapIdDataObj::getName)
				.collect(Collectors.joining(","));

		projectStateCSVLine.add(streamsString);
		projectStateCSVLine.add(linkedStreamsString);
		projectStateCSVLine.add(componentMaps);
		projectStateCSVLine.add(first_snapshot);
		projectStateCSVLine.add(latest_snapshot);

		// Add project stats to overall project stats csv
		if ((fStreamNames == null && fExcludeComponentNames == null && !fExcludeFindBugs && !fExcludeMisra)) {
			fMetricsCsvWriter.writeNext(projectStateCSVLine.toArray(new String[projectStateCSVLine.size()]), false);
		}
		
	}
	/**
	 * Adds one defect to its checker's counters: New, Triaged and Fixed map to counters of the
	 * same name, and Dismissed or Absent Dismissed splits into "Dismissed - False Positive" or
	 * "Dismissed - Intentional" by classification, any classification other than False Positive
	 * counting as intentional. Other statuses still register the checker without counting.
	 */
	private void updateCheckerStats(final Map<String,DefectMetrics> checkerMap, final String checker, final String status, final String classification) {
		DefectMetrics checkerStats = checkerMap.get(checker);
		if (checkerStats == null) {
			checkerStats = new DefectMetrics();
		}

		if (status.equals("New")) {
			checkerStats.increment("New");
		} else if (status.equals("Triaged")) {
			checkerStats.increment("Triaged");
		} else if (status.equals("Fixed")) {
			checkerStats.increment("Fixed");
		} else if (status.equals("Dismissed") || status.equals("Absent Dismissed")) {
			if (classification.equals("False Positive")) {
				checkerStats.increment("Dismissed - False Positive");
			} else {
				checkerStats.increment("Dismissed - Intentional");
			}
		}
		// Update checker stats map
		checkerMap.put(checker, checkerStats);
	}	
	/**
	 * Increments one named counter for an owner, creating the owner's DefectMetrics on first use;
	 * the owner comes straight from the Owner attribute.
	 */
	private void incrementUserStat(final Map<String,DefectMetrics> userMap, final String user, final String metric) {
		DefectMetrics userStats = userMap.get(user);
		if (userStats == null) {
			userStats = new DefectMetrics();
		}
		userStats.increment(metric);

		// Update user stats map
		userMap.put(user, userStats);
	}
	/**
	 * Adds one defect to counters whose keys are built from the prefix ("period" or "all"), the
	 * state and the impact, severity or category text. Impact "High" under prefix "all" becomes
	 * "allFixedHighImpact". Fixed defects add days from first detection to last fix, and New or
	 * Triaged defects add days from first detection to fToday. Every days sum is paired with a
	 * count increment. Dismissed and other states add only the legacy count.
	 */
	private void updateDefectStats(final String prefix, final MergedDefectDataObj defect, final DefectMetrics stats, final Map<String,String> attributes) {
		final String checker = defect.getCheckerName();
		final Integer cwe = defect.getCwe();
		final String impact = defect.getDisplayImpact();
		final String status = attributes.get("DefectStatus");
		final String severity = attributes.get("Severity");
		
		// Counted for every state, before the status split.
		if (attributes.get("Legacy").contains("True")) {
			stats.increment(prefix+"Legacy");
		}

		if (status.equals("Fixed")) {
			// Days are truncated by TimeUnit.convert, so a fix 36 hours after first detection adds
			// 1 day.
			final long timeToFixMillis = defect.getLastFixed().toGregorianCalendar().getTimeInMillis() - defect.getFirstDetected().toGregorianCalendar().getTimeInMillis();
			
			stats.add(prefix+"FixedDays", TimeUnit.DAYS.convert(timeToFixMillis,TimeUnit.MILLISECONDS));
			stats.increment(prefix+"FixedDaysCount");
			
			stats.increment(prefix+"Fixed"+impact+"Impact");
			stats.increment(prefix+"Fixed"+severity+"Severity");
			if (Arrays.asList(Constants.PROGRAM_CRASH).contains(checker)) {
				stats.increment(prefix+"FixedProgramCrash");
			} else if (Arrays.asList(Constants.MEMORY_CORRUPTION).contains(checker)) {
				stats.increment(prefix+"FixedMemoryCorruption");
			} else if (Arrays.asList(Constants.UNINTENDED_BEHAVIOR).contains(checker)) {
				stats.increment(prefix+"FixedUnintendedBehavior");
			} else if (Arrays.asList(Constants.RACE_CONDITION).contains(checker)) {
				stats.increment(prefix+"FixedRaceCondition");
			} else if (Arrays.asList(Constants.SECURITY).contains(checker)) {
				stats.increment(prefix+"FixedSecurity");
			} else if (Arrays.asList(Constants.PROGRAM_HANG).contains(checker)) {
				stats.increment(prefix+"FixedProgramHang");
			} else if (Arrays.asList(Constants.RESOURCE_LEAK).contains(checker)) {
				stats.increment(prefix+"FixedResourceLeak");
			} else if (Arrays.asList(Constants.CODE_MAINTAINABILITY).contains(checker)) {
				stats.increment(prefix+"FixedCodeMaintainability");
			}
			// The same CWE can be in both lists, so one defect can raise both counters; a defect
			// with no CWE raises neither.
			if (cwe != null) {
				if (Arrays.asList(Constants.OWASP_TOP10).contains(cwe)) {
					stats.increment(prefix+"FixedOwaspTop10");
				}
				if (Arrays.asList(Constants.CWE_TOP25).contains(cwe)) {
					stats.increment(prefix+"FixedCweTop25");
				}
			}
		} else if (status.equals("New") || status.equals("Triaged")) {
			// Measured against the run's fixed fToday, so all outstanding ages in one run share
			// the same end point.
			final long timeOutstandingMillis = fToday.getTime() - defect.getFirstDetected().toGregorianCalendar().getTimeInMillis();
			
			stats.add(prefix+"OutstandingDays", TimeUnit.DAYS.convert(timeOutstandingMillis,TimeUnit.MILLISECONDS));
			stats.increment(prefix+"OutstandingDaysCount");

			stats.increment(prefix+"Outstanding"+impact+"Impact");
			stats.increment(prefix+"Outstanding"+severity+"Severity");
			if (Arrays.asList(Constants.PROGRAM_CRASH).contains(checker)) {
				stats.increment(prefix+"OutstandingProgramCrash");
			} else if (Arrays.asList(Constants.MEMORY_CORRUPTION).contains(checker)) {
				stats.increment(prefix+"OutstandingMemoryCorruption");
			} else if (Arrays.asList(Constants.UNINTENDED_BEHAVIOR).contains(checker)) {
				stats.increment(prefix+"OutstandingUnintendedBehavior");
			} else if (Arrays.asList(Constants.RACE_CONDITION).contains(checker)) {
				stats.increment(prefix+"OutstandingRaceCondition");
			} else if (Arrays.asList(Constants.SECURITY).contains(checker)) {
				stats.increment(prefix+"OutstandingSecurity");
			} else if (Arrays.asList(Constants.PROGRAM_HANG).contains(checker)) {
				stats.increment(prefix+"OutstandingProgramHang");
			} else if (Arrays.asList(Constants.RESOURCE_LEAK).contains(checker)) {
				stats.increment(prefix+"OutstandingResourceLeak");
			} else if (Arrays.asList(Constants.CODE_MAINTAINABILITY).contains(checker)) {
				stats.increment(prefix+"OutstandingCodeMaintainability");
			}

			if (cwe != null) {
				if (Arrays.asList(Constants.OWASP_TOP10).contains(cwe)) {
					stats.increment(prefix+"OutstandingOwaspTop10");
				}
				if (Arrays.asList(Constants.CWE_TOP25).contains(cwe)) {
					stats.increment(prefix+"OutstandingCweTop25");
				}
			}
		}
	}

	/**
	 * Applies one defect to three windows. If it was last detected in the period, it feeds the
	 * "period" counters, the checker table and the owner's period_fixed. If it was first detected
	 * in the period, it feeds the first-detected age sums. In every case it feeds the "all"
	 * counters and the owner's all-time fixed or outstanding count. The checker table therefore
	 * covers period defects alone.
	 */
	private void updateStatistics(final ProjectDataObj project, final MergedDefectDataObj defect, 
								  final DefectMetrics stats, final Map<String,DefectMetrics> checkerMap,
								  final Map<String,DefectMetrics> userMap) {
		final String checker = defect.getCheckerName();
		final Map<String,String> attributes = getAttributes(defect);
		
		if (inMetricsPeriod(defect)) { // Metrics in range requested
			updateDefectStats("period", defect, stats, attributes);
			updateCheckerStats(checkerMap, checker, attributes.get("DefectStatus"), attributes.get("Classification"));
			if (attributes.get("DefectStatus").equals("Fixed")) {
				incrementUserStat(userMap, attributes.get("Owner"), "period_fixed");
			}
		}
		// Uses first detection, so a defect found before the period but fixed within it counts
		// above and not here.
		if (inMetricsPeriodFirstDetected(defect)) { // Metrics for first detected in range requested
			if (attributes.get("DefectStatus").equals("Fixed")) {
				// Update # of days to fix.
				long timeToFixMillis = defect.getLastFixed().toGregorianCalendar().getTimeInMillis() - defect.getFirstDetected().toGregorianCalendar().getTimeInMillis();
				stats.add("periodFirstDetectedFixedDays", TimeUnit.DAYS.convert(timeToFixMillis,TimeUnit.MILLISECONDS));
				stats.increment("periodFirstDetectedFixedDaysCount");
			} else if (attributes.get("DefectStatus").equals("New") || attributes.get("DefectStatus").equals("Triaged")) {
				// Update # of days outstanding.
				final long timeOutstandingMillis = fToday.getTime() - defect.getFirstDetected().toGregorianCalendar().getTimeInMillis();
				stats.add("periodFirstDetectedOutstandingDays", TimeUnit.DAYS.convert(timeOutstandingMillis,TimeUnit.MILLISECONDS));
				stats.increment("periodFirstDetectedOutstandingDaysCount");
			
			}
		}

		// Runs for every defect that survived filtering, whatever its dates.
		updateDefectStats("all", defect, stats, attributes);
		
		if (attributes.get("DefectStatus").equals("New") || attributes.get("DefectStatus").equals("Triaged")) {
			incrementUserStat(userMap, attributes.get("Owner"), "all_outstanding");
		} else if (attributes.get("DefectStatus").equals("Fixed")) {
			incrementUserStat(userMap, attributes.get("Owner"), "all_fixed");
		}
	}
	
	/**
	 * Runs the whole report. It resolves projects, opens the file, optionally writes user stats,
	 * then writes the Project Stats header. Each project's summary row is written as it is
	 * processed, while the other sections fill lists across all projects. After the loop the
	 * sections are written in a fixed order, the detailed ones only in detailed mode, and the
	 * writer is closed.
	 */
	public void getMetrics() throws Exception 
	{
		// Headers that start with fMetricsRange describe the "period" counters; headers starting
		// with all_time or current_outstanding describe the "all" counters.
		String[] userInfoHeader = new String[]{"server","users","active_" + fMetricsRange};
		String[] checkersCsvHeader = new String[]{"server","project_name","checker","new","triaged","fixed","dismissed_false_positive","dismissed_intentional"};
		String[] metricsCsvHeader = new String[]{	"server","project_name","project_description",
													"loc","defect_density","current_outstanding",
													"streams", "linked_streams","component_maps",
													"first_snapshot","latest_snapshot"};
		String[] defectsByImpactCsvHeader = new String[] {	"server","project_name",
															fMetricsRange + "_fixed_high_impact",
															fMetricsRange + "_fixed_medium_impact",
															fMetricsRange + "_fixed_low_impact",
															"all_time_fixed_high_impact",
															"all_time_fixed_medium_impact",
															"all_time_fixed_low_impact",
															"current_outstanding_high_impact",
															"current_outstanding_medium_impact",
															"current_outstanding_low_impact"};
		String[] defectsBySeverityCsvHeader = new String[] {	"server","project_name",
																fMetricsRange + "_fixed_major_severity",
																fMetricsRange + "_fixed_moderate_severity",
																fMetricsRange + "_fixed_minor_severity",
																fMetricsRange + "_fixed_unspecified_severity",
																"all_time_fixed_major_severity",
																"all_time_fixed_moderate_severity",
																"all_time_fixed_minor_severity",
																"all_time_fixed_unspecified_severity",
																"current_outstanding_major_severity",
																"current_outstanding_moderate_severity",	
																"current_outstanding_minor_severity",
																"current_outstanding_unspecified_severity"};
		String[] defectsByCategoryCsvHeader = new String[] {"server","project_name",
															fMetricsRange + "_fixed_program_crash",
															fMetricsRange + "_fixed_memory_corruption",
															fMetricsRange + "_fixed_unintended_behavior",
															fMetricsRange + "_fixed_race_condition",
															fMetricsRange + "_fixed_security",
															fMetricsRange + "_fixed_program_hang",
															fMetricsRange + "_fixed_resource_leak",
															fMetricsRange + "_fixed_code_maintainability",
															fMetricsRange + "_fixed_owasp_top10",
															fMetricsRange + "_fixed_cwe_top25",
															"all_time_fixed_program_crash",
															"all_time_fixed_memory_corruption",
															"all_time_fixed_unintended_behavior",
															"all_time_fixed_race_condition",
															"all_time_fixed_security",
															"all_time_fixed_program_hang",
															"all_time_fixed_resource_leak",
															"all_time_fixed_code_maintainability",
															"all_time_fixed_owasp_top10",
															"all_time_fixed_cwe_top25",
															"current_outstanding_program_crash",
															"current_outstanding_memory_corruption",
															"current_outstanding_unintended_behavior",
															"current_outstanding_race_condition",
															"current_outstanding_security",
															"current_outstanding_program_hang",
															"current_outstanding_resource_leak",
															"current_outstanding_code_maintainability",
															"current_outstanding_owasp_top10",
															"current_outstanding_cwe_top25"};
		String[] defectsByOwnerCsvHeader = new String[] {	"server","project_name","assigned_owner",fMetricsRange + "_fixed","all_time_fixed","current_outstanding"};
		String[] defectAgeStatsCsvHeader = new String[] {	"server","project_name",
															fMetricsRange + "_fixed_average_days_to_fix",
															fMetricsRange + "_first_detected_average_days_to_fix",
															"all_time_average_days_to_fix",	
															"current_outstanding_average_days",
															fMetricsRange + "_first_detected_outstanding_average_days"};
		String[] projectTrendsCsvHeader = new String[]{"server","project_name","loc","new_count","fixed_count","outstanding_count","dismissed_count","triaged_count","total_count","metrics_date"};
		String[] componentTrendsCsvHeader = new String[]{"server","project_name","component_name","loc","new_count","fixed_count","outstanding_count","dismissed_count","triaged_count","total_count","metrics_date"};
		String[] defectCommentsCsvHeader = new String[]{"server","project_name","comment_count"};
		String[] snapshotTrendsCsvHeader = new String[]{"server","project_name","stream","snapshot_id","analysis_host","analysis_version","analysis_time","analysis_cmd_line","build_host","build_time","build_success","build_failure","build_cmd_line","commit_user","snapshot_date"};
		String[] previewDefectsCsvHeader = new String[]{"server","project_name","cid","checker_name","status"};
		String[] scmDefectsCsvHeader = new String[]{"author",
													"program_crash_outstanding",
													"program_crash_fixed",
													"program_crash_dismissed",
													"memory_corruption_outstanding",
													"memory_corruption_fixed",
													"memory_corruption_dismissed",
													"unintended_behavior_outstanding",
													"unintended_behavior_fixed",
													"unintended_behavior_dismissed",
													"race_condition_outstanding",
													"race_condition_fixed",
													"race_condition_dismissed",
													"security_outstanding",
													"security_fixed",
													"security_dismissed",
													"program_hang_outstanding",
													"program_hang_fixed",
													"program_hang_dismissed",
													"resource_leak_outstanding",
													"resource_leak_fixed",
													"resource_leak_dismissed",
													"code_maintainability_outstanding",
													"code_maintainability_fixed",
													"code_maintainability_dismissed"};
		String[] defectDetailsCsvHeader = new String[]{"cid","checker","status","line","file"};
		
		if (fDetailed) {
			System.out.println("Running in DETAILED mode");
		}
		if (fExcludeLegacy) {
			System.out.println("Filtering out legacy defects!");
		}
		// May terminate the JVM when no project is found, before any file exists.
		setProjectList(fProjectNames);
		openMetricsFile();
		if (fShowUserStats) {
			System.out.println("Getting user info...");
			fMetricsCsvWriter.writeNext(new String[]{"User Stats"},false);
			fMetricsCsvWriter.writeNext(userInfoHeader,false);
			// Whatever array the shared user lookup returns is written as a single row under its
			// header.
			fMetricsCsvWriter.writeNext(GetMetrics.getUsersCSV(fHostname, fPort, fUser, fPassword, fSSL),false);
			fMetricsCsvWriter.writeNext(new String[]{""},false);
		}
		List<String[]> checkersCsv = new ArrayList<String[]>();
		List<String[]> defectsByImpactCsv = new ArrayList<String[]>();
		List<String[]> defectsBySeverityCsv = new ArrayList<String[]>();
		List<String[]> defectsByCategoryCsv = new ArrayList<String[]>();
		List<String[]> defectsByOwnerCsv = new ArrayList<String[]>();
		List<String[]> defectAgeStatsCsv = new ArrayList<String[]>();
		List<String[]> defectCommentsCsv = new ArrayList<String[]>();
		List<String[]> projectTrendsCsv = new ArrayList<String[]>();
		List<String[]> componentTrendsCsv = new ArrayList<String[]>();
		List<String[]> snapshotTrendsCsv = new ArrayList<String[]>();
		List<String[]> previewDefectsCsv = new ArrayList<String[]>();
		List<String[]> netScmDefectsCsv = new ArrayList<String[]>();
		List<String[]> defectDetailsCsv = new ArrayList<String[]>();
		
		fMetricsCsvWriter.writeNext(new String[]{"Project Stats"},false);
		// Written before the loop because calculateProjectStats writes its rows directly beneath
		// it.
		fMetricsCsvWriter.writeNext(metricsCsvHeader,false);

		int count = 0;
		// for each project
		for (final ProjectDataObj project:fProjects) {
			count++;
			System.out.println("\n-- " + project.getId().getName() + " (" + count + "/" + fProjects.size() + ") --");
			calculateProjectStats(project, snapshotTrendsCsv);
			// Fresh per project, so every per-project row below reflects only that project's
			// defects.
			final DefectMetrics stats = new DefectMetrics();
			final Map<String,DefectMetrics> checkerMap = new HashMap<String,DefectMetrics>();
			final Map<String,DefectMetrics> userMap = new HashMap<String,DefectMetrics>();

			if (fDetailed) {
				// The filtered list is used both for comment and SCM mining and for the counters,
				// so both respect the same filters.
				final List<MergedDefectDataObj> defects = getAllDefectsDetails(project);
				
				getCommentAndSCMMetrics(project, defects, defectDetailsCsv, defectCommentsCsv, netScmDefectsCsv);

				int defectCount = 0;

				// Go through each defect and get fix time metrics now that we have all the detailed metrics done.
				for (final MergedDefectDataObj defect:defects) {
					defectCount++;
					// Progress is printed every 100 defects and once more at the last one.
					if (defectCount % 100 == 0 || defectCount == defects.size()) { 
						System.out.print("\rProcessing defect:" + defectCount);
					}
					updateStatistics(project, defect, stats, checkerMap, userMap);
					
					// Preview rows are limited to defects last detected in the period.
					if (inMetricsPeriod(defect) && isPreviewDefect(defect)) {
						addToPreviewDefectsCSV(project, defect, previewDefectsCsv);
					}
				}
				System.out.println();
				// Add in the project specific checker data to the overall csv
				for (Map.Entry<String,DefectMetrics> entry : checkerMap.entrySet()) {
					checkersCsv.add(new String[]{
							fHostname,
							project.getId().getName(),
							entry.getKey(),
							String.valueOf(entry.getValue().get("New")),
							String.valueOf(entry.getValue().get("Triaged")),
							String.valueOf(entry.getValue().get("Fixed")),
							String.valueOf(entry.getValue().get("Dismissed - False Positive")),
							String.valueOf(entry.getValue().get("Dismissed - Intentional"))});
				}
				System.out.println("AddingDefectsByImpactCSV");
				
				defectsByImpactCsv.add(new String[]{
						fHostname,
						project.getId().getName(),
						String.valueOf(stats.get("periodFixedHighImpact")),
						String.valueOf(stats.get("periodFixedMediumImpact")),
						String.valueOf(stats.get("periodFixedLowImpact")),
						String.valueOf(stats.get("allFixedHighImpact")),
						String.valueOf(stats.get("allFixedMediumImpact")),
						String.valueOf(stats.get("allFixedLowImpact")),
						String.valueOf(stats.get("allOutstandingHighImpact")),
						String.valueOf(stats.get("allOutstandingMediumImpact")),
						String.valueOf(stats.get("allOutstandingLowImpact"))});
				System.out.println("AddingDefectsBySeverity");
				
				defectsBySeverityCsv.add(new String[]{
						fHostname,
						project.getId().getName(),
						String.valueOf(stats.get("periodFixedMajorSeverity")),
						String.valueOf(stats.get("periodFixedModerateSeverity")),
						String.valueOf(stats.get("periodFixedMinorSeverity")),
						String.valueOf(stats.get("periodFixedUnspecifiedSeverity")),
						String.valueOf(stats.get("allFixedMajorSeverity")),
						String.valueOf(stats.get("allFixedModerateSeverity")),
						String.valueOf(stats.get("allFixedMinorSeverity")),
						String.valueOf(stats.get("allFixedUnspecifiedSeverity")),
						String.valueOf(stats.get("allOutstandingMajorSeverity")),
						String.valueOf(stats.get("allOutstandingModerateSeverity")),
						String.valueOf(stats.get("allOutstandingMinorSeverity")),
						String.valueOf(stats.get("allOutstandingUnspecifiedSeverity"))});
				System.out.println("AddingDefectsByCategory");
				
				defectsByCategoryCsv.add(new String[]{
						fHostname,
						project.getId().getName(),
						String.valueOf(stats.get("periodFixedProgramCrash")),
						String.valueOf(stats.get("periodFixedMemoryCorruption")),
						String.valueOf(stats.get("periodFixedUnintendedBehavior")),
						String.valueOf(stats.get("periodFixedRaceCondition")),
						String.valueOf(stats.get("periodFixedSecurity")),
						String.valueOf(stats.get("periodFixedProgramHang")),
						String.valueOf(stats.get("periodFixedResourceLeak")),
						String.valueOf(stats.get("periodFixedCodeMaintainability")),
						String.valueOf(stats.get("periodFixedOwaspTop10")),
						String.valueOf(stats.get("periodFixedCweTop25")),
						String.valueOf(stats.get("allFixedProgramCrash")),
						String.valueOf(stats.get("allFixedMemoryCorruption")),
						String.valueOf(stats.get("allFixedUnintendedBehavior")),
						String.valueOf(stats.get("allFixedRaceCondition")),
						String.valueOf(stats.get("allFixedSecurity")),
						String.valueOf(stats.get("allFixedProgramHang")),
						String.valueOf(stats.get("allFixedResourceLeak")),
						String.valueOf(stats.get("allFixedCodeMaintainability")),
						String.valueOf(stats.get("allFixedOwaspTop10")),
						String.valueOf(stats.get("allFixedCweTop25")),
						String.valueOf(stats.get("allOutstandingProgramCrash")),
						String.valueOf(stats.get("allOutstandingMemoryCorruption")),
						String.valueOf(stats.get("allOutstandingUnintendedBehavior")),
						String.valueOf(stats.get("allOutstandingRaceCondition")),
						String.valueOf(stats.get("allOutstandingSecurity")),
						String.valueOf(stats.get("allOutstandingProgramHang")),
						String.valueOf(stats.get("allOutstandingResourceLeak")),
						String.valueOf(stats.get("allOutstandingCodeMaintainability")),
						String.valueOf(stats.get("allOutstandingOwaspTop10")),
						String.valueOf(stats.get("allOutstandingCweTop25"))});
				
				for (Map.Entry<String,DefectMetrics> entry : userMap.entrySet()) {
	            	
					defectsByOwnerCsv.add(new String[]{
							fHostname,
							project.getId().getName(),
							entry.getKey(),
							String.valueOf(entry.getValue().get("period_fixed")),
							String.valueOf(entry.getValue().get("all_fixed")),
							String.valueOf(entry.getValue().get("all_outstanding"))});
				}

				// Averages use whole-number division, so 10 days over 3 defects gives 3. Because
				// every days sum is added together with a count increment, a positive sum implies
				// a count of at least 1. A zero sum skips the division and leaves 0.
				Long periodFixedDaysAverage = 0L;
				Long periodFirstDetectedFixedDaysAverage = 0L;
				Long allTimeFixedDaysAverage = 0L;
				Long currentOutstandingDaysAverage = 0L;
				Long periodFirstDetectedOutstandingDaysAverage = 0L;
				
				if (stats.get("periodFixedDays")>0) {
					periodFixedDaysAverage = stats.get("periodFixedDays") / stats.get("periodFixedDaysCount");
				}
				if (stats.get("periodFirstDetectedFixedDays")>0) {
					periodFirstDetectedFixedDaysAverage = stats.get("periodFirstDetectedFixedDays") / stats.get("periodFirstDetectedFixedDaysCount");
				}
				if (stats.get("allFixedDays")>0) {
					allTimeFixedDaysAverage = stats.get("allFixedDays") / stats.get("allFixedDaysCount");
				}
				if (stats.get("allOutstandingDays")>0) {
					currentOutstandingDaysAverage = stats.get("allOutstandingDays") / stats.get("allOutstandingDaysCount");
				}
				if (stats.get("periodFirstDetectedOutstandingDays")>0) {
					periodFirstDetectedOutstandingDaysAverage = stats.get("periodFirstDetectedOutstandingDays") / stats.get("periodFirstDetectedOutstandingDaysCount");
				}
				System.out.println("AddingDefectsByAgeStats");
				
				defectAgeStatsCsv.add(new String[]{
						fHostname,
						project.getId().getName(),
						String.valueOf(periodFixedDaysAverage),
						String.valueOf(periodFirstDetectedFixedDaysAverage),
						String.valueOf(allTimeFixedDaysAverage),
						String.valueOf(currentOutstandingDaysAverage),
						String.valueOf(periodFirstDetectedOutstandingDaysAverage)});
				
				
				// Component rows are skipped under a stream, FindBugs or MISRA filter; component
				// exclusions are applied inside getComponentMetrics instead.
				if (fStreamNames == null && !fExcludeFindBugs && !fExcludeMisra) {
					System.out.println("Getting component metrics...");
					componentTrendsCsv.addAll(getComponentMetrics(project.getId(),fExcludeComponentNames));
				}
			} 
			// Trend rows are gathered in non-detailed mode too, but only with no filter active,
			// since server trend data ignore filters.
			if (fStreamNames == null && fExcludeComponentNames == null && !fExcludeFindBugs && !fExcludeMisra) {
				System.out.println("Getting project trends...");
				projectTrendsCsv.addAll(getProjectTrends(project.getId()));
			}
		}
		
		// Write out the project trend CSV data
		fMetricsCsvWriter.writeNext(new String[]{""},false);
		// Written in both modes; the section has only a header when every project was filtered out
		// of trends.
		fMetricsCsvWriter.writeNext(new String[]{"Project Trends"},false);
		fMetricsCsvWriter.writeNext(projectTrendsCsvHeader,false);
		fMetricsCsvWriter.writeAll(projectTrendsCsv,false);
		
		// Sections below are written only in detailed mode, each preceded by a blank row and a
		// title row.
		if (fDetailed) {
			// Write out the Defects By Checker CSV data
			fMetricsCsvWriter.writeNext(new String[]{""},false);
			fMetricsCsvWriter.writeNext(new String[]{"Checker Stats"},false);
			fMetricsCsvWriter.writeNext(checkersCsvHeader,false);
			fMetricsCsvWriter.writeAll(checkersCsv,false);
			
			// Write out the Defects By Impact CSV data
			fMetricsCsvWriter.writeNext(new String[]{""},false);
			fMetricsCsvWriter.writeNext(new String[]{"Defect Stats by Impact"},false);
			fMetricsCsvWriter.writeNext(defectsByImpactCsvHeader,false);
			fMetricsCsvWriter.writeAll(defectsByImpactCsv,false);
			
			// Write out the Defects By Severity CSV data
			fMetricsCsvWriter.writeNext(new String[]{""},false);
			fMetricsCsvWriter.writeNext(new String[]{"Defect Stats by Severity"},false);
			fMetricsCsvWriter.writeNext(defectsBySeverityCsvHeader,false);
			fMetricsCsvWriter.writeAll(defectsBySeverityCsv,false);
			
			// Write out the Defects By Categories CSV data
			fMetricsCsvWriter.writeNext(new String[]{""},false);
			fMetricsCsvWriter.writeNext(new String[]{"Defect Stats by Category"},false);
			fMetricsCsvWriter.writeNext(defectsByCategoryCsvHeader,false);
			fMetricsCsvWriter.writeAll(defectsByCategoryCsv,false);
			
			// Write out the Defects by Owner CSV data
			if (fShowUserStats) {
				fMetricsCsvWriter.writeNext(new String[]{""},false);
				fMetricsCsvWriter.writeNext(new String[]{"Defect Stats by Owner"},false);
				fMetricsCsvWriter.writeNext(defectsByOwnerCsvHeader,false);
				fMetricsCsvWriter.writeAll(defectsByOwnerCsv,false);
			}
			
			// Write out the Defect Age Stats CSV data
			fMetricsCsvWriter.writeNext(new String[]{""},false);
			fMetricsCsvWriter.writeNext(new String[]{"Defect Age Stats"},false);
			fMetricsCsvWriter.writeNext(defectAgeStatsCsvHeader,false);
			fMetricsCsvWriter.writeAll(defectAgeStatsCsv,false);
			
			// Write out the Component Stats CSV data
			fMetricsCsvWriter.writeNext(new String[]{""},false);
			fMetricsCsvWriter.writeNext(new String[]{"Component Stats"},false);
			fMetricsCsvWriter.writeNext(componentTrendsCsvHeader,false);
			fMetricsCsvWriter.writeAll(componentTrendsCsv,false);

			// Write out the Defects with Comments CSV data
			if (fComments) {
				fMetricsCsvWriter.writeNext(new String[]{""},false);
				fMetricsCsvWriter.writeNext(new String[]{"Defects with Comments"},false);
				fMetricsCsvWriter.writeNext(defectCommentsCsvHeader,false);
				fMetricsCsvWriter.writeAll(defectCommentsCsv,false);
			}

			// Write out the Snapshot Stats CSV data
			fMetricsCsvWriter.writeNext(new String[]{""},false);
			fMetricsCsvWriter.writeNext(new String[]{"Snapshot Trends"},false);
			fMetricsCsvWriter.writeNext(snapshotTrendsCsvHeader,false);
			fMetricsCsvWriter.writeAll(snapshotTrendsCsv,false);
			
			// Write out the Preview Defect Stats CSV data
			fMetricsCsvWriter.writeNext(new String[]{""},false);
			fMetricsCsvWriter.writeNext(new String[]{"Preview Defects"},false);
			fMetricsCsvWriter.writeNext(previewDefectsCsvHeader,false);
			fMetricsCsvWriter.writeAll(previewDefectsCsv,false);
			
			// The SCM and defect detail sections appear only when mining was enabled; for git one
			// extra newline goes straight through fFileWriter before the blank separator row.
			if (fSCM != null) {
				if (fSCM.equals("git")) {
					fFileWriter.append("\n");
				}
				// Write out the SCM Defects by Checker CSV data
				fMetricsCsvWriter.writeNext(new String[]{""},false);
				fMetricsCsvWriter.writeNext(new String[]{"Defects Stats by SCM Author"},false);
				fMetricsCsvWriter.writeNext(scmDefectsCsvHeader,false);
				fMetricsCsvWriter.writeAll(netScmDefectsCsv,false);
				
				// Write out the Defect details CSV data
				fMetricsCsvWriter.writeNext(new String[]{""},false);
				fMetricsCsvWriter.writeNext(new String[]{"Defect Details"},false);
				fMetricsCsvWriter.writeNext(defectDetailsCsvHeader,false);
				fMetricsCsvWriter.writeAll(defectDetailsCsv,false);
			}
		}
		// Close the metrics file.
		try {
			if (fFileWriter != null) {
				// Closing the OutputStreamWriter flushes its pending encoded characters and closes
				// the file stream beneath it; a failure here is only printed.
				fFileWriter.close();
			}
		} catch(Exception e) {
			System.out.println("Thrown exception:"+e);
		}
	}
	private DefectService getDS(final String server,final String port, final String path, final String user, final String password, boolean ssl) throws MalformedURLException {
		final String protocol = ssl ? "https://" : "http://";
		final DefectServiceService dss = new DefectServiceService(
				new URL(protocol + server + ":" + port + path + "/ws/v9/defectservice?wsdl"),
	    		new QName("http://ws.coverity.com/v9", "DefectServiceService"));
		final DefectService ds = dss.getDefectServicePort();
	    final BindingProvider bindingProvider=(BindingProvider)ds;
        bindingProvider.getBinding().setHandlerChain(Arrays.asList(new ClientAuthenticationHandlerWSS(user, password)));

	    return ds;
	}
	
	/**
	 * Same construction for the configuration service port, with "configurationservice" in the
	 * WSDL URL and the same single-handler chain.
	 */
	private ConfigurationService getCS(final String server,final String port, final String path, final String user, final String password, boolean ssl) throws MalformedURLException {
		final String protocol = ssl ? "https://" : "http://";
		final ConfigurationServiceService  css = new ConfigurationServiceService(
				new URL(protocol + server + ":" + port + path + "/ws/v9/configurationservice?wsdl"),
	    		new QName("http://ws.coverity.com/v9", "ConfigurationServiceService"));
		final ConfigurationService  cs = css.getConfigurationServicePort();
		final BindingProvider bindingProvider=(BindingProvider)cs;
        bindingProvider.getBinding().setHandlerChain(Arrays.asList(new ClientAuthenticationHandlerWSS(user, password)));
      
	    return cs;
	}	

	/**
	 * Returns the project's line count from its component metrics. A single component gives its
	 * own count and no components give null. Several components are summed without
	 * "Default.Other", so A = 1000, B = 500 and Default.Other = 200 give 1500. Any service error
	 * yields null.
	 */
	private Integer getProjectLoc(final ProjectIdDataObj project) {
		final ProjectTrendRecordFilterSpecDataObj filter = new ProjectTrendRecordFilterSpecDataObj();
		filter.setStartDate(fStartDate);
		filter.setEndDate(fEndDate);
		
		try {
			final List<ComponentMetricsDataObj> componentTrends = fDefectService.getComponentMetricsForProject(project, null);
			if (componentTrends.size() == 1) {
				return componentTrends.get(0).getCodeLineCount();
			} else if (componentTrends.isEmpty()) {
				return null;
			} else {
				int loc = 0; 
				for (final ComponentMetricsDataObj component:componentTrends) {
					if (component.getComponentId().getName().equals("Default.Other")) {
						continue;
					}
					loc += component.getCodeLineCount();
				}
				return loc;
			}
		} catch (Exception e) {
			if (fDebug) {
				e.printStackTrace();
			}
		}
		return null;
	}	

	/**
	 * Reads the server's system configuration over HTTP with Basic authentication and returns it
	 * as a JSON string with the system object's userLogins entry removed. The URL uses host and
	 * port only, without the web-service path. Any failure is reported and the method returns an
	 * empty string.
	 */
	private String getSystemJson(final String server,final String port, final String user, final String pass, boolean ssl) throws IOException {
		String systemJson = "";
		
		try {
			final String protocol = ssl ? "https://" : "http://";
		    final URL systemConfig = new URL(protocol + server + ":"+port+"/config/system.json");

		    final URLConnection conn = systemConfig.openConnection();
		       
		    String userpass = user + ":" + pass;
		    // The Authorization header is "Basic " followed by the Base64 encoding of the UTF-8
		    // bytes of "user:pass".
		    String auth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes("UTF-8"));
		    conn.setRequestProperty("Authorization", auth);
		    
		    final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		    
		    String line;
		    final StringBuilder sb = new StringBuilder();
		    
		    System.out.println("Getting system configuration...");
	        while ((line = in.readLine()) != null) {
	        	sb.append(line);
	        }
	
		    final JSONObject json = new JSONObject(sb.toString());
	
			// Removing this entry keeps login records out of the returned text; a missing "system"
			// object throws and falls into the catch.
			json.getJSONObject("system").remove("userLogins");            
			systemJson = json.toString();
		} catch (Exception e) {
			if (fDebug) {
				e.printStackTrace();
			} else {
				System.err.println(e);
			}
		}
	   
		return systemJson;
	}

	/**
	 * Returns the outstanding count of the last trend record from an unfiltered request, taken as
	 * the project's current figure; null when there are no records or the call fails.
	 */
	private Integer getProjectOustandingCount(final ProjectIdDataObj project) {
		try {
			final List<ProjectMetricsDataObj> trends = fDefectService.getTrendRecordsForProject(project, null);
			if (trends.size() < 1) {
				return null;
			} 
			return trends.get(trends.size()-1).getOutstandingCount();
		} catch (Exception e) {
			if (fDebug) {
				e.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * One CSV row per trend record inside the date window, with each record's date in the shared
	 * simple format. A service error leaves the rows gathered so far and returns them.
	 */
	private List<String[]> getProjectTrends(final ProjectIdDataObj project) {
		List<String[]> projectTrendsCsv = new ArrayList<String[]>();
		final ProjectTrendRecordFilterSpecDataObj filter = new ProjectTrendRecordFilterSpecDataObj();
		filter.setStartDate(fStartDate);
		filter.setEndDate(fEndDate);
		
		try {
			final List<ProjectMetricsDataObj> trends = fDefectService.getTrendRecordsForProject(project, filter);
			for (final ProjectMetricsDataObj trend:trends) {
				final String[] csvLine = new String[]{	fHostname, 
														project.getName(), 
														String.valueOf(trend.getCodeLineCount()),
														String.valueOf(trend.getNewCount()),
														String.valueOf(trend.getFixedCount()),
														String.valueOf(trend.getOutstandingCount()),
														String.valueOf(trend.getDismissedCount()),
														String.valueOf(trend.getTriagedCount()),
														String.valueOf(trend.getTotalCount()),
														Constants.SIMPLE_DATE_FORMAT.format(trend.getMetricsDate().toGregorianCalendar().getTime())};
				projectTrendsCsv.add(csvLine);
			}
		} catch (Exception e) {
			if (fDebug) {
				e.printStackTrace();
			} else {
				System.err.println(e);
			}
		}
		return projectTrendsCsv;
		
	}

	/**
	 * One CSV row per component not named in the exclusion list. Excluded ones are only counted
	 * for the console message. Unlike the other sections, the metrics date cell uses the XML
	 * calendar's toString form rather than the shared date format.
	 */
	private List<String[]> getComponentMetrics(final ProjectIdDataObj project,final String[] excludeComponentNames) {
		List<String[]> componentTrendsCsv = new ArrayList<String[]>();
		
		try {
			final List<ComponentMetricsDataObj> components = fDefectService.getComponentMetricsForProject(project, null);
			String[] csvLine;
			
			int excludeCount=0;
			
			for (final ComponentMetricsDataObj componentMetric: components) {
				if (excludeComponentNames != null && Arrays.asList(excludeComponentNames).contains(componentMetric.getComponentId().getName())) {
					excludeCount++;
				} else {
					csvLine = new String[]{	fHostname, 
											project.getName(), 
								            componentMetric.getComponentId().getName(),
								            String.valueOf(componentMetric.getCodeLineCount()),
								            String.valueOf(componentMetric.getNewCount()),
								            String.valueOf(componentMetric.getFixedCount()),
								            String.valueOf(componentMetric.getOutstandingCount()),
								            String.valueOf(componentMetric.getDismissedCount()),
								            String.valueOf(componentMetric.getTriagedCount()),
								            String.valueOf(componentMetric.getTotalCount()),
								            componentMetric.getMetricsDate().toString()};
					componentTrendsCsv.add(csvLine);
				}
			}
			
			if (excludeCount > 0) {
				System.out.print("Skipped " + excludeCount + " defects due to component filters."); 
			}
		} catch (Exception e) {
			if (fDebug) {
				e.printStackTrace();
			} else {
				System.err.println(e);
			}
		}
		return componentTrendsCsv;
		
	}
	/**
	 * Any failure becomes null; calculateProjectStats treats null like an empty list.
	 */
	private List<SnapshotIdDataObj> getSnapshotIdsFromStream(final StreamIdDataObj stream) {
		try {
			return fConfigurationService.getSnapshotsForStream(stream, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lists the stream's snapshots inside the date window, fetches their details in one call and
	 * returns one row per snapshot. The row holds host, project, stream, snapshot id, analysis and
	 * build details, commit user and creation date. An empty list prints a notice instead, and
	 * errors are reported with an empty result.
	 */
	private List<String[]> getSnapshotTrends(final ProjectIdDataObj project, StreamIdDataObj stream) {
		
		List<String[]> snapshotTrendsCsv = new ArrayList<String[]>();
		final SnapshotFilterSpecDataObj filter = new SnapshotFilterSpecDataObj();
		filter.setStartDate(fStartDate);
		filter.setEndDate(fEndDate);
		
		try {
			final List<SnapshotIdDataObj> snapshot_list = fConfigurationService.getSnapshotsForStream(stream, filter);
			if (!snapshot_list.isEmpty()) {
				final List<SnapshotInfoDataObj> snapshots = fConfigurationService.getSnapshotInformation(snapshot_list);
				for (SnapshotInfoDataObj snapshot:snapshots) {
					final String[] csvLine = new String[]{	fHostname, 
															project.getName(),
															stream.getName(),
															String.valueOf(snapshot.getSnapshotId().getId()),
															snapshot.getAnalysisHost(),
															snapshot.getAnalysisVersion(),
															String.valueOf(snapshot.getAnalysisTime()),
															snapshot.getAnalysisCommandLine(),
															snapshot.getBuildHost(),
															String.valueOf(snapshot.getBuildTime()),
															String.valueOf(snapshot.getBuildSuccessCount()),
															String.valueOf(snapshot.getBuildFailureCount()),
															snapshot.getBuildCommandLine(),
															snapshot.getCommitUser(),
															Constants.SIMPLE_DATE_FORMAT.format(snapshot.getDateCreated().toGregorianCalendar().getTime())};
					snapshotTrendsCsv.add(csvLine);
				}
			} else {
				System.out.println("No snapshots found for stream " + stream.getName());
			}
		} catch (Exception e) {
			if (fDebug) {
				e.printStackTrace();
			} else {
				System.err.println(e);
			}
		}
		return snapshotTrendsCsv;
	}
}
