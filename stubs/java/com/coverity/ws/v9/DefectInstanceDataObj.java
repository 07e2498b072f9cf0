/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.util.ArrayList;
import java.util.List;

public class DefectInstanceDataObj {

	protected List<EventDataObj> events;

	public List<EventDataObj> getEvents() {
		if (events == null) {
			events = new ArrayList<EventDataObj>();
		}
		return events;
	}
}
