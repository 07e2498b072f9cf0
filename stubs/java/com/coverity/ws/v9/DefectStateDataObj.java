/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.util.ArrayList;
import java.util.List;

public class DefectStateDataObj {

	protected List<DefectStateAttributeValueDataObj> defectStateAttributeValues;

	public List<DefectStateAttributeValueDataObj> getDefectStateAttributeValues() {
		if (defectStateAttributeValues == null) {
			defectStateAttributeValues = new ArrayList<DefectStateAttributeValueDataObj>();
		}
		return defectStateAttributeValues;
	}
}
