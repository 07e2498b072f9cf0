/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Has getters but no setters, unlike the generated class, which also lets each of these fields be
 * set.
 */
public class SnapshotInfoDataObj {

	protected SnapshotIdDataObj snapshotId;
	protected XMLGregorianCalendar dateCreated;
	protected String analysisHost;
	protected String analysisVersion;
	protected long analysisTime;
	protected String analysisCommandLine;
	protected String buildHost;
	protected long buildTime;
	protected int buildSuccessCount;
	protected int buildFailureCount;
	protected String buildCommandLine;
	protected String commitUser;

	public SnapshotIdDataObj getSnapshotId() {
		return snapshotId;
	}

	public XMLGregorianCalendar getDateCreated() {
		return dateCreated;
	}

	public String getAnalysisHost() {
		return analysisHost;
	}

	public String getAnalysisVersion() {
		return analysisVersion;
	}

	public long getAnalysisTime() {
		return analysisTime;
	}

	public String getAnalysisCommandLine() {
		return analysisCommandLine;
	}

	public String getBuildHost() {
		return buildHost;
	}

	public long getBuildTime() {
		return buildTime;
	}

	public int getBuildSuccessCount() {
		return buildSuccessCount;
	}

	public int getBuildFailureCount() {
		return buildFailureCount;
	}

	public String getBuildCommandLine() {
		return buildCommandLine;
	}

	public String getCommitUser() {
		return commitUser;
	}
}
