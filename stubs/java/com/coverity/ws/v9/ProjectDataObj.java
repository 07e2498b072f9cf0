/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.util.ArrayList;
import java.util.List;

public class ProjectDataObj {

	protected ProjectIdDataObj id;
	protected String description;
	protected List<StreamDataObj> streams;
	protected List<StreamDataObj> streamLinks;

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

	public List<StreamDataObj> getStreamLinks() {
		if (streamLinks == null) {
			streamLinks = new ArrayList<StreamDataObj>();
		}
		return streamLinks;
	}
}
