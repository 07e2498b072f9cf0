/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A project trend record: line count, defect counts by state, total and metrics date.
 */
public class ProjectMetricsDataObj {

	protected int codeLineCount;
	protected int newCount;
	protected int fixedCount;
	protected int outstandingCount;
	protected int dismissedCount;
	protected int triagedCount;
	protected int totalCount;
	protected XMLGregorianCalendar metricsDate;

	public int getCodeLineCount() {
		return codeLineCount;
	}

	public int getNewCount() {
		return newCount;
	}

	public int getFixedCount() {
		return fixedCount;
	}

	public int getOutstandingCount() {
		return outstandingCount;
	}

	public int getDismissedCount() {
		return dismissedCount;
	}

	public int getTriagedCount() {
		return triagedCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public XMLGregorianCalendar getMetricsDate() {
		return metricsDate;
	}
}
