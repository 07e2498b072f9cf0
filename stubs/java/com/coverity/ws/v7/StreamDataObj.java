/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

public class StreamDataObj {

	protected StreamIdDataObj id;
	protected ComponentMapIdDataObj componentMapId;

	public StreamIdDataObj getId() {
		return id;
	}

	public ComponentMapIdDataObj getComponentMapId() {
		return componentMapId;
	}
}
