/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

public class ComponentMapIdDataObj {

	protected String name;

	public String getName() {
		return name;
	}
}
