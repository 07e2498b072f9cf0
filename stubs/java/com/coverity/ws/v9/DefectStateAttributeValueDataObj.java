/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

public class DefectStateAttributeValueDataObj {

	protected AttributeDefinitionIdDataObj attributeDefinitionId;
	protected AttributeValueIdDataObj attributeValueId;

	public AttributeDefinitionIdDataObj getAttributeDefinitionId() {
		return attributeDefinitionId;
	}

	public AttributeValueIdDataObj getAttributeValueId() {
		return attributeValueId;
	}
}
