/*
 * Connects to the v7 configuration and defect SOAP services of one server, gathers per-project
 * statistics and date-bounded trend records, and writes both to a single CSV file named after the
 * host and the construction date. The constructor builds both service ports, each with an
 * authentication handler carrying the user's credentials; getMetrics then drives everything. For
 * each matched project it writes one stats row at once and buffers that project's trend rows,
 * which are appended as a second section after the last project. Most query helpers catch
 * exceptions and return null or an empty list, so a failed query becomes blank cells or missing
 * trend rows rather than an aborted run.
 */
package webService;

import com.coverity.ws.v7.ComponentMetricsDataObj;
import com.coverity.ws.v7.ConfigurationService;
import com.coverity.ws.v7.ConfigurationServiceService;
import com.coverity.ws.v7.DefectService;
import com.coverity.ws.v7.DefectServiceService;
import com.coverity.ws.v7.ProjectDataObj;
import com.coverity.ws.v7.ProjectFilterSpecDataObj;
import com.coverity.ws.v7.ProjectIdDataObj;
import com.coverity.ws.v7.ProjectMetricsDataObj;
import com.coverity.ws.v7.ProjectTrendRecordFilterSpecDataObj;
import com.coverity.ws.v7.SnapshotIdDataObj;
import com.coverity.ws.v7.SnapshotInfoDataObj;
import com.coverity.ws.v7.StreamDataObj;
import com.coverity.ws.v7.StreamIdDataObj;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

public class GetMetricsV7 {

    /**
     * Bounds of the trend-record query in getProjectTrends; the stats section's LOC and
     * outstanding count are queried with a null filter instead.
     */
    private XMLGregorianCalendar fStartDate;
    private XMLGregorianCalendar fEndDate;

    private ConfigurationService fConfigurationService;
    private DefectService fDefectService;
    /**
     * Written as the first column of every row and used as the prefix of the output file name.
     */
    private String fHostname;

    /**
     * Captured when the object is built, so the file name carries the construction date even if
     * getMetrics runs later.
     */
    private Date fToday = new Date();

    /**
     * Both service ports are created eagerly; a malformed URL is printed and rethrown, so no
     * instance exists without both services.
     */
    public GetMetricsV7(String server, String port, String path, String user, String pass, boolean ssl, XMLGregorianCalendar startDate, XMLGregorianCalendar endDate) throws MalformedURLException {
        fStartDate = startDate;
        fEndDate = endDate;

        fHostname = server;
        try {
            fConfigurationService = getCS(server, port, path, user, pass, ssl);
            fDefectService = getDS(server, port, path, user, pass, ssl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Passing null selects every project through an empty filter; otherwise each trimmed name is
     * queried separately and the results concatenated, so overlapping patterns can list a project
     * twice. With no matches the process exits with status 1 before any file is created.
     */
    public void getMetrics(String[] projectNames) throws Exception {

        // Column order must stay in step with the order in which csvLine is filled below.
        String[] metricsCsvHeader = {"server", "project_name", "project_description", "loc", "defect_density", "current_oustanding", "streams",
                "component_maps", "first_snapshot", "latest_snapshot"};

        String[] projectTrendsCsvHeader = {"server", "project_name", "loc", "new_count", "fixed_count", "outstanding_count", "dismissed_count",
                "triaged_count", "total_count", "metrics_date"};

        System.out.println("Running in LEGACY mode");

        // Project filter
        ProjectFilterSpecDataObj projectFilter = new ProjectFilterSpecDataObj();

        // Since we expect to potentially have multiple projects of the same name, keep a List of all projects.
        List<ProjectDataObj> projects = new ArrayList<>();


        if (projectNames != null) {
            for (String name : projectNames) {
                name = name.trim();
                System.out.println("Getting project '" + name + "'...");

                // The single filter object is reused, and each call overwrites the previous
                // pattern before the query runs.
                projectFilter.setNamePattern(name);
                projects.addAll(fConfigurationService.getProjects(projectFilter));
            }
        } else {
            System.out.println("Getting all projects...");
            projects.addAll(fConfigurationService.getProjects(projectFilter));
        }

        System.out.println("Found " + projects.size() + " project(s)!");

        if (projects.isEmpty()) { System.exit(1); }

        // Set up CSV writers
        File metricsFile = new File(fHostname + "_software_integrity_metrics_" + Constants.OUTPUT_FILE_DATE_FORMAT.format(fToday) + ".csv");
        FileWriter fileWriter = new FileWriter(metricsFile);
        // These version lines are written raw ahead of the CSV rows, so the file opens with two
        // text lines and a blank line.
        fileWriter.write("SIG Metrics Utility Version\n" + Constants.VERSION + "\n\n");
        // Comma separator; every writeNext and writeAll call below passes false, which turns
        // quoting off.
        CSVWriter metricsCsvWriter = new CSVWriter(fileWriter, ',');
        // Trend rows are held here so that they land after all stats rows instead of interleaving
        // with them.
        List<String[]> projectTrendsCsv = new ArrayList<>();

        metricsCsvWriter.writeNext(new String[]{"Project Stats"}, false);
        metricsCsvWriter.writeNext(metricsCsvHeader, false);

        // Grab the LOC, outstanding defect count, etc for each project
        int count = 0;

        for (ProjectDataObj project : projects) {
            count++;
            System.out.println("\n-- " + project.getId().getName() + " (" + count + "/" + projects.size() + ") --");
            System.out.println("Getting project stats...");
            List<String> csvLine = new ArrayList<>();
            csvLine.add(fHostname); // server
            csvLine.add(project.getId().getName()); // project_name
            csvLine.add(project.getDescription()); // project_description
            Integer loc = getProjectLoc(project.getId());
            // A null or zero LOC leaves the cell blank, and the density check below also needs LOC
            // above zero.
            csvLine.add((loc != null && loc != 0) ? String.valueOf(loc) : ""); // loc
            Integer outstanding = getProjectOustandingCount(project.getId());
            // defect density = 1000 * # open defects (outstanding) / LOC
            if (loc != null && loc > 0 && outstanding != null) {
                // For example, 150 outstanding defects over 60000 lines gives 150 / 60000 * 1000 =
                // 2.5, printed with at most two fraction digits.
                double density = (double) outstanding / loc * 1000;
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                csvLine.add(df.format(density));
            } else {
                csvLine.add(""); // defect_density
            }
            if (outstanding != null) {
                csvLine.add(String.valueOf(outstanding)); // current_outstanding
            } else {
                csvLine.add("");
            }

            String streams = "";
            String componentMaps = "";
            String first_snapshot = "";
            String latest_snapshot = "";
            List<GregorianCalendar> firstSnapshots = new ArrayList<>();
            List<GregorianCalendar> latestSnapshots = new ArrayList<>();

            // Stream names and their component map names are joined in the same order, so position
            // n in both columns refers to the same stream.
            for (StreamDataObj stream : project.getStreams()) {
                List<SnapshotIdDataObj> snapshotIds = getSnapshotIdsFromStream(stream.getId());
                // Snapshot details are fetched only when the id lookup returned a non-empty list;
                // a null from a failed lookup is treated like a stream without snapshots.
                List<SnapshotInfoDataObj> snapshots = (snapshotIds != null && !snapshotIds.isEmpty()) ? fConfigurationService.getSnapshotInformation(snapshotIds) : new ArrayList<>();
                // The first stream is added without a leading comma; later ones are prefixed with
                // one.
                if (streams.isEmpty()) {
                    streams += stream.getId().getName();
                    componentMaps += stream.getComponentMapId().getName();
                } else {
                    streams += "," + stream.getId().getName();
                    componentMaps += "," + stream.getComponentMapId().getName();
                }

                if (!snapshots.isEmpty()) {
                    // first and last snapshot of the stream, as returned by the service
                    firstSnapshots.add(snapshots.get(0).getDateCreated().toGregorianCalendar());
                    latestSnapshots.add(snapshots.get(snapshots.size() - 1).getDateCreated().toGregorianCalendar());
                }
            }

            // The earliest first-snapshot and the latest last-snapshot across streams are kept;
            // streams with first snapshots on day 3 and day 1 and last snapshots on day 5 and day
            // 9 give day 1 and day 9. Both cells stay blank if no stream had snapshots.
            if (!firstSnapshots.isEmpty() && !latestSnapshots.isEmpty()) {
                first_snapshot = Constants.SIMPLE_DATE_FORMAT.format(Collections.min(firstSnapshots).getTime());
                latest_snapshot = Constants.SIMPLE_DATE_FORMAT.format(Collections.max(latestSnapshots).getTime());
            }
            csvLine.add(streams); // streams
            csvLine.add(componentMaps);
            csvLine.add(first_snapshot); // first_snapshot
            csvLine.add(latest_snapshot); // latest
            // The stats row is written straight away, while the trend rows are only collected.
            metricsCsvWriter.writeNext(csvLine.toArray(new String[csvLine.size()]), false);

            System.out.println("Getting project trends...");
            projectTrendsCsv.addAll(getProjectTrends(project.getId()));
        }

        // A blank row separates the stats section from the trends section that follows.
        metricsCsvWriter.writeNext(new String[]{""}, false);
        metricsCsvWriter.writeNext(new String[]{"Project Trends"}, false);
        metricsCsvWriter.writeNext(projectTrendsCsvHeader, false);
        metricsCsvWriter.writeAll(projectTrendsCsv, false);
        // Closing the CSV writer also flushes and closes the underlying FileWriter; rows exist on
        // disk only once this runs.
        metricsCsvWriter.close();
    }

    private DefectService getDS(String server, String port, String path, String user, String password, boolean ssl) throws MalformedURLException {
        final String protocol = ssl ? "https://" : "http://";

        DefectServiceService dss = new DefectServiceService(new URL(protocol + server + ":" + port + path + "/ws/v7/defectservice?wsdl"), new QName("http://ws.coverity.com/v7", "DefectServiceService"));

        DefectService ds = dss.getDefectServicePort();
        BindingProvider bindingProvider = (BindingProvider) ds;
        // The handler chain is replaced by a single handler that adds the user's credentials to
        // each outgoing request.
        bindingProvider.getBinding().setHandlerChain(Arrays.asList(new Handler[]{new ClientAuthenticationHandlerWSS(user, password)}));

        return ds;
    }

    /**
     * Builds the configuration service URL the same way as getDS and attaches the same kind of
     * credential handler.
     */
    private ConfigurationService getCS(String server, String port, String path, String user, String password, boolean ssl) throws MalformedURLException {

        final String protocol = ssl ? "https://" : "http://";

        ConfigurationServiceService css = new ConfigurationServiceService(new URL(protocol + server + ":" + port + path + "/ws/v7/configurationservice?wsdl"), new QName("http://ws.coverity.com/v7", "ConfigurationServiceService"));
        ConfigurationService cs = css.getConfigurationServicePort();
        BindingProvider bindingProvider = (BindingProvider) cs;
        bindingProvider.getBinding().setHandlerChain(Arrays.asList(new Handler[]{new ClientAuthenticationHandlerWSS(user, password)}));

        return cs;
    }


    /**
     * Finds the Lines of Code (LOC) count for a project by querying the metrics of all of its components
     * and adding up the LOC of every component except Default.Other.
     * Returns the component's LOC as is if only a single component is found.
     * Returns null if no component metrics are found or the query fails.
     *
     * @param project Project to query
     * @return LOC count or null
     */
    private Integer getProjectLoc(ProjectIdDataObj project) {
        ProjectTrendRecordFilterSpecDataObj filter = new ProjectTrendRecordFilterSpecDataObj();
        filter.setStartDate(fStartDate);
        filter.setEndDate(fEndDate);

        try {

            // With several components, for instance A with 1000 lines, B with 500 and
            // Default.Other with 200, the result is 1500.
            List<ComponentMetricsDataObj> componentTrends = fDefectService.getComponentMetricsForProject(project, null); // TODO: Check filter

            if (componentTrends.size() == 1) {
                return componentTrends.get(0).getCodeLineCount();
            } else if (componentTrends.isEmpty()) {
                return null;
            } else {
                int loc = 0;
                for (ComponentMetricsDataObj component : componentTrends) {
                    if (!component.getComponentId().getName().equals("Default.Other")) {
                        loc += component.getCodeLineCount();
                    }
                }
                return loc;
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Queries all trend records without a date filter and reports the outstanding count of the
     * last record in the returned list; an empty list or a failed call yields null, which blanks
     * both the density and outstanding cells.
     */
    private Integer getProjectOustandingCount(ProjectIdDataObj project) {

        try {
            List<ProjectMetricsDataObj> trends = fDefectService.getTrendRecordsForProject(project, null);
            if (trends.size() < 1) {
                return null;
            }
            return trends.get(trends.size() - 1).getOutstandingCount();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the query throws, which the caller treats the same as a stream with no
     * snapshots.
     */
    private List<SnapshotIdDataObj> getSnapshotIdsFromStream(StreamIdDataObj stream) {

        try {
            return fConfigurationService.getSnapshotsForStream(stream, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds one row per trend record inside the constructor's date range, in
     * projectTrendsCsvHeader column order. If the query or a row fails, the error is printed and
     * the rows built so far are returned, so a project can contribute a partial or empty list.
     */
    private List<String[]> getProjectTrends(ProjectIdDataObj project) {
        List<String[]> projectTrendsCsv = new ArrayList<>();

        ProjectTrendRecordFilterSpecDataObj filter = new ProjectTrendRecordFilterSpecDataObj();
        filter.setStartDate(fStartDate);
        filter.setEndDate(fEndDate);

        try {
            List<ProjectMetricsDataObj> trends = fDefectService.getTrendRecordsForProject(project, filter);

            for (ProjectMetricsDataObj trend : trends) {
                String[] csvLine = {
                        fHostname,
                        project.getName(),
                        String.valueOf(trend.getCodeLineCount()),
                        String.valueOf(trend.getNewCount()),
                        String.valueOf(trend.getFixedCount()),
                        String.valueOf(trend.getOutstandingCount()),
                        String.valueOf(trend.getDismissedCount()),
                        String.valueOf(trend.getTriagedCount()),
                        String.valueOf(trend.getTotalCount()),
                        Constants.SIMPLE_DATE_FORMAT.format(trend.getMetricsDate().toGregorianCalendar().getTime())
                };
                projectTrendsCsv.add(csvLine);
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        return projectTrendsCsv;
    }


}
