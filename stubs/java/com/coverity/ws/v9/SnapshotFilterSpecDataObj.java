/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import javax.xml.datatype.XMLGregorianCalendar;

public class SnapshotFilterSpecDataObj {

	protected XMLGregorianCalendar startDate;
	protected XMLGregorianCalendar endDate;

	public XMLGregorianCalendar getStartDate() {
		return startDate;
	}

	public void setStartDate(XMLGregorianCalendar value) {
		startDate = value;
	}

	public XMLGregorianCalendar getEndDate() {
		return endDate;
	}

	public void setEndDate(XMLGregorianCalendar value) {
		endDate = value;
	}
}
