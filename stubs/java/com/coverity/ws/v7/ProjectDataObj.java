/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

import java.util.ArrayList;
import java.util.List;

public class ProjectDataObj {

	protected ProjectIdDataObj id;
	protected String description;
	protected List<StreamDataObj> streams;

	public ProjectIdDataObj getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public List<StreamDataObj> getStreams() {
		if (streams == null) {
			streams = new ArrayList<StreamDataObj>();
		}
		return streams;
	}
}
