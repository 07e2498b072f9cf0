/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The two dates have setters only here; the generated class also has getters for them.
 */
public class StreamDefectFilterSpecDataObj {

	protected XMLGregorianCalendar defectStateStartDate;
	protected XMLGregorianCalendar defectStateEndDate;
	protected boolean includeHistory;
	protected boolean includeDefectInstances;

	public void setDefectStateStartDate(XMLGregorianCalendar value) {
		defectStateStartDate = value;
	}

	public void setDefectStateEndDate(XMLGregorianCalendar value) {
		defectStateEndDate = value;
	}

	public boolean isIncludeHistory() {
		return includeHistory;
	}

	public void setIncludeHistory(boolean value) {
		includeHistory = value;
	}

	public boolean isIncludeDefectInstances() {
		return includeDefectInstances;
	}

	public void setIncludeDefectInstances(boolean value) {
		includeDefectInstances = value;
	}
}
