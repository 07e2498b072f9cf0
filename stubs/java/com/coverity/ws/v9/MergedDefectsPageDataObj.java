/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.util.ArrayList;
import java.util.List;

public class MergedDefectsPageDataObj {

	protected List<MergedDefectDataObj> mergedDefects;
	protected int totalNumberOfRecords;

	public List<MergedDefectDataObj> getMergedDefects() {
		if (mergedDefects == null) {
			mergedDefects = new ArrayList<MergedDefectDataObj>();
		}
		return mergedDefects;
	}

	public int getTotalNumberOfRecords() {
		return totalNumberOfRecords;
	}

	public void setTotalNumberOfRecords(int value) {
		totalNumberOfRecords = value;
	}
}
