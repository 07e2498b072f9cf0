/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the domain and id fields that the real stream defect also carries.
 */
public class StreamDefectDataObj {

	protected long cid;
	protected String checkerName;
	protected StreamIdDataObj streamId;
	protected List<DefectStateAttributeValueDataObj> defectStateAttributeValues;
	protected List<DefectStateDataObj> history;
	protected List<DefectInstanceDataObj> defectInstances;

	public long getCid() {
		return cid;
	}

	public void setCid(long value) {
		cid = value;
	}

	public String getCheckerName() {
		return checkerName;
	}

	public void setCheckerName(String value) {
		checkerName = value;
	}

	public StreamIdDataObj getStreamId() {
		return streamId;
	}

	public void setStreamId(StreamIdDataObj value) {
		streamId = value;
	}

	public List<DefectStateAttributeValueDataObj> getDefectStateAttributeValues() {
		if (defectStateAttributeValues == null) {
			defectStateAttributeValues = new ArrayList<DefectStateAttributeValueDataObj>();
		}
		return defectStateAttributeValues;
	}

	public List<DefectStateDataObj> getHistory() {
		if (history == null) {
			history = new ArrayList<DefectStateDataObj>();
		}
		return history;
	}

	public List<DefectInstanceDataObj> getDefectInstances() {
		if (defectInstances == null) {
			defectInstances = new ArrayList<DefectInstanceDataObj>();
		}
		return defectInstances;
	}
}
