/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

import java.util.List;

import javax.jws.WebService;

@WebService(name = "DefectService", targetNamespace = "http://ws.coverity.com/v7")
public interface DefectService {

	List<ComponentMetricsDataObj> getComponentMetricsForProject(ProjectIdDataObj projectId, ProjectTrendRecordFilterSpecDataObj filterSpec);

	List<ProjectMetricsDataObj> getTrendRecordsForProject(ProjectIdDataObj projectId, ProjectTrendRecordFilterSpecDataObj filterSpec);
}
