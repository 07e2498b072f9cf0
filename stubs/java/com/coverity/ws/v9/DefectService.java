/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.util.List;

import javax.jws.WebService;

/**
 * Only four operations are declared here, fewer than the real v9 DefectService offers.
 */
@WebService(name = "DefectService", targetNamespace = "http://ws.coverity.com/v9")
public interface DefectService {

	MergedDefectsPageDataObj getMergedDefectsForProjectScope(ProjectIdDataObj projectId, ProjectScopeDefectFilterSpecDataObj filterSpec, PageSpecDataObj pageSpec);

	List<StreamDefectDataObj> getStreamDefects(List<MergedDefectIdDataObj> mergedDefectIdDataObjs, StreamDefectFilterSpecDataObj filterSpec);

	List<ComponentMetricsDataObj> getComponentMetricsForProject(ProjectIdDataObj projectId, ProjectTrendRecordFilterSpecDataObj filterSpec);

	List<ProjectMetricsDataObj> getTrendRecordsForProject(ProjectIdDataObj projectId, ProjectTrendRecordFilterSpecDataObj filterSpec);
}
