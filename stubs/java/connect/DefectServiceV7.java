/* Stand-in for a Coverity Connect server: its v7 DefectService, answering from the same data as v9. */
package connect;

import java.util.List;

import javax.jws.WebService;

import com.coverity.ws.v7.ComponentMetricsDataObj;
import com.coverity.ws.v7.DefectService;
import com.coverity.ws.v7.ProjectIdDataObj;
import com.coverity.ws.v7.ProjectMetricsDataObj;
import com.coverity.ws.v7.ProjectTrendRecordFilterSpecDataObj;

@WebService(endpointInterface = "com.coverity.ws.v7.DefectService", targetNamespace = "http://ws.coverity.com/v7",
		serviceName = "DefectServiceService", portName = "DefectServicePort")
public class DefectServiceV7 implements DefectService {

	private DefectServiceV9 fV9;

	public DefectServiceV7(final DefectServiceV9 v9) {
		fV9 = v9;
	}

	public List<ComponentMetricsDataObj> getComponentMetricsForProject(final ProjectIdDataObj projectId, final ProjectTrendRecordFilterSpecDataObj filterSpec) {
		return ConnectData.convert(fV9.getComponentMetricsForProject(ConnectData.convert(projectId, com.coverity.ws.v9.ProjectIdDataObj.class),
				ConnectData.convert(filterSpec, com.coverity.ws.v9.ProjectTrendRecordFilterSpecDataObj.class)), ComponentMetricsDataObj.class);
	}

	public List<ProjectMetricsDataObj> getTrendRecordsForProject(final ProjectIdDataObj projectId, final ProjectTrendRecordFilterSpecDataObj filterSpec) {
		return ConnectData.convert(fV9.getTrendRecordsForProject(ConnectData.convert(projectId, com.coverity.ws.v9.ProjectIdDataObj.class),
				ConnectData.convert(filterSpec, com.coverity.ws.v9.ProjectTrendRecordFilterSpecDataObj.class)), ProjectMetricsDataObj.class);
	}
}
