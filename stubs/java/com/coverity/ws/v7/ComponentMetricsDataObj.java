/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

public class ComponentMetricsDataObj {

	protected ComponentIdDataObj componentId;
	protected int codeLineCount;

	public ComponentIdDataObj getComponentId() {
		return componentId;
	}

	public int getCodeLineCount() {
		return codeLineCount;
	}
}
