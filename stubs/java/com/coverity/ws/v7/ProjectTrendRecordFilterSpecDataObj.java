/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

import javax.xml.datatype.XMLGregorianCalendar;

public class ProjectTrendRecordFilterSpecDataObj {

	protected XMLGregorianCalendar startDate;
	protected XMLGregorianCalendar endDate;

	public void setStartDate(XMLGregorianCalendar value) {
		startDate = value;
	}

	public void setEndDate(XMLGregorianCalendar value) {
		endDate = value;
	}
}
