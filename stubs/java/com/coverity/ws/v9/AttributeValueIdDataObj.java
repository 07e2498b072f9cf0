/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

public class AttributeValueIdDataObj {

	protected String name;

	public String getName() {
		return name;
	}
}
