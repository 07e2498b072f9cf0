/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Lacks fields that the real merged defect carries, such as its occurrence count and display type,
 * and has no setters for the fields it keeps.
 */
public class MergedDefectDataObj {

	protected long cid;
	protected String checkerName;
	protected String componentName;
	protected Integer cwe;
	protected String displayImpact;
	protected XMLGregorianCalendar firstDetected;
	protected String firstDetectedBy;
	protected String firstDetectedStream;
	protected XMLGregorianCalendar lastDetected;
	protected XMLGregorianCalendar lastFixed;
	protected List<DefectStateAttributeValueDataObj> defectStateAttributeValues;

	public long getCid() {
		return cid;
	}

	public String getCheckerName() {
		return checkerName;
	}

	public String getComponentName() {
		return componentName;
	}

	public Integer getCwe() {
		return cwe;
	}

	public String getDisplayImpact() {
		return displayImpact;
	}

	public XMLGregorianCalendar getFirstDetected() {
		return firstDetected;
	}

	public String getFirstDetectedBy() {
		return firstDetectedBy;
	}

	public String getFirstDetectedStream() {
		return firstDetectedStream;
	}

	public XMLGregorianCalendar getLastDetected() {
		return lastDetected;
	}

	public XMLGregorianCalendar getLastFixed() {
		return lastFixed;
	}

	public List<DefectStateAttributeValueDataObj> getDefectStateAttributeValues() {
		if (defectStateAttributeValues == null) {
			defectStateAttributeValues = new ArrayList<DefectStateAttributeValueDataObj>();
		}
		return defectStateAttributeValues;
	}
}
