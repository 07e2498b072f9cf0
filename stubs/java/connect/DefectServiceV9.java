/* Stand-in for a Coverity Connect server: its v9 DefectService, answering from the data file. */
package connect;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

import com.coverity.ws.v9.ComponentMetricsDataObj;
import com.coverity.ws.v9.DefectService;
import com.coverity.ws.v9.MergedDefectIdDataObj;
import com.coverity.ws.v9.MergedDefectsPageDataObj;
import com.coverity.ws.v9.PageSpecDataObj;
import com.coverity.ws.v9.ProjectIdDataObj;
import com.coverity.ws.v9.ProjectMetricsDataObj;
import com.coverity.ws.v9.ProjectScopeDefectFilterSpecDataObj;
import com.coverity.ws.v9.ProjectTrendRecordFilterSpecDataObj;
import com.coverity.ws.v9.StreamDefectDataObj;
import com.coverity.ws.v9.StreamDefectFilterSpecDataObj;
import com.coverity.ws.v9.StreamIdDataObj;

@WebService(endpointInterface = "com.coverity.ws.v9.DefectService", targetNamespace = "http://ws.coverity.com/v9",
		serviceName = "DefectServiceService", portName = "DefectServicePort")
public class DefectServiceV9 implements DefectService {

	private ConnectData fData;

	public DefectServiceV9(final ConnectData data) {
		fData = data;
	}

	/** One page of the project's merged defects, from the page's start index, and the number of them all. */
	public MergedDefectsPageDataObj getMergedDefectsForProjectScope(final ProjectIdDataObj projectId, final ProjectScopeDefectFilterSpecDataObj filterSpec, final PageSpecDataObj pageSpec) {
		// The filter spec is ignored, so every defect of the project is paged and counted, while
		// Coverity Connect keeps only the defects that match the filter.
		final List<ConnectData.Defect> defects = fData.project(projectId).defects;
		final int start = Math.min(pageSpec.getStartIndex(), defects.size());
		final MergedDefectsPageDataObj page = new MergedDefectsPageDataObj();
		page.setTotalNumberOfRecords(defects.size());
		for (final ConnectData.Defect defect : defects.subList(start, Math.min(start + pageSpec.getPageSize(), defects.size()))) {
			page.getMergedDefects().add(defect.merged);
		}
		return page;
	}

	/** A record for each stream that holds one of the defects asked, with history and instances when the filter asks for them. */
	public List<StreamDefectDataObj> getStreamDefects(final List<MergedDefectIdDataObj> mergedDefectIdDataObjs, final StreamDefectFilterSpecDataObj filterSpec) {
		final List<StreamDefectDataObj> streamDefects = new ArrayList<StreamDefectDataObj>();
		for (final MergedDefectIdDataObj defectId : mergedDefectIdDataObjs) {
			final ConnectData.Defect defect = defect(defectId.getCid());
			// The filter's stream list is not applied, so each stream the defect lies in gets a
			// record, where Coverity Connect returns records only for the streams the filter
			// names.
			for (final StreamIdDataObj streamId : defect.streams) {
				final StreamDefectDataObj streamDefect = new StreamDefectDataObj();
				streamDefect.setCid(defect.merged.getCid());
				streamDefect.setCheckerName(defect.merged.getCheckerName());
				streamDefect.setStreamId(streamId);
				streamDefect.getDefectStateAttributeValues().addAll(defect.merged.getDefectStateAttributeValues());
				if (filterSpec.isIncludeHistory()) {
					streamDefect.getHistory().addAll(defect.history);
				}
				if (filterSpec.isIncludeDefectInstances()) {
					streamDefect.getDefectInstances().addAll(defect.instances);
				}
				streamDefects.add(streamDefect);
			}
		}
		return streamDefects;
	}

	private ConnectData.Defect defect(final long cid) {
		for (final ConnectData.Project project : fData.projects) {
			for (final ConnectData.Defect defect : project.defects) {
				if (defect.merged.getCid() == cid) {
					return defect;
				}
			}
		}
		throw new WebServiceException("No defect with CID " + cid);
	}

	public List<ComponentMetricsDataObj> getComponentMetricsForProject(final ProjectIdDataObj projectId, final ProjectTrendRecordFilterSpecDataObj filterSpec) {
		return fData.project(projectId).components;
	}

	/** The project's trend records, within the filter's dates when a filter is given. */
	public List<ProjectMetricsDataObj> getTrendRecordsForProject(final ProjectIdDataObj projectId, final ProjectTrendRecordFilterSpecDataObj filterSpec) {
		final List<ProjectMetricsDataObj> trends = new ArrayList<ProjectMetricsDataObj>();
		for (final ProjectMetricsDataObj trend : fData.project(projectId).trends) {
			if (filterSpec == null || ConnectData.inRange(trend.getMetricsDate(), filterSpec.getStartDate(), filterSpec.getEndDate())) {
				trends.add(trend);
			}
		}
		return trends;
	}
}
