/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

import javax.xml.datatype.XMLGregorianCalendar;

public class SnapshotInfoDataObj {

	protected XMLGregorianCalendar dateCreated;

	public XMLGregorianCalendar getDateCreated() {
		return dateCreated;
	}
}
