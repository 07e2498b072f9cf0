/* Stand-in for a Coverity Connect server: its v9 ConfigurationService, answering from the data file. */
package connect;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jws.WebService;

import com.coverity.ws.v9.ConfigurationService;
import com.coverity.ws.v9.ProjectDataObj;
import com.coverity.ws.v9.ProjectFilterSpecDataObj;
import com.coverity.ws.v9.SnapshotFilterSpecDataObj;
import com.coverity.ws.v9.SnapshotIdDataObj;
import com.coverity.ws.v9.SnapshotInfoDataObj;
import com.coverity.ws.v9.StreamIdDataObj;

@WebService(endpointInterface = "com.coverity.ws.v9.ConfigurationService", targetNamespace = "http://ws.coverity.com/v9",
		serviceName = "ConfigurationServiceService", portName = "ConfigurationServicePort")
public class ConfigurationServiceV9 implements ConfigurationService {

	private ConnectData fData;

	public ConfigurationServiceV9(final ConnectData data) {
		fData = data;
	}

	/** The projects whose name matches the filter's pattern, where '*' stands for any text; all projects without a pattern. */
	public List<ProjectDataObj> getProjects(final ProjectFilterSpecDataObj filterSpec) {
		// Only the name pattern is read here. The filter's other settings, such as the description
		// pattern and whether to include streams, are ignored, while Coverity Connect applies
		// them.
		final String pattern = filterSpec == null || filterSpec.getNamePattern() == null ? "*" : filterSpec.getNamePattern();
		final StringBuilder regex = new StringBuilder();
		for (final String part : pattern.split("\\*", -1)) {
			regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
		}
		final List<ProjectDataObj> projects = new ArrayList<ProjectDataObj>();
		for (final ConnectData.Project project : fData.projects) {
			if (project.info.getId().getName().matches(regex.toString())) {
				projects.add(project.info);
			}
		}
		return projects;
	}

	/** The snapshots of the stream, within the filter's dates when a filter is given. */
	public List<SnapshotIdDataObj> getSnapshotsForStream(final StreamIdDataObj streamId, final SnapshotFilterSpecDataObj filterSpec) {
		final List<SnapshotIdDataObj> snapshotIds = new ArrayList<SnapshotIdDataObj>();
		for (final ConnectData.Stream stream : fData.streams) {
			if (stream.name.equals(streamId.getName())) {
				for (final SnapshotInfoDataObj snapshot : stream.snapshots) {
					if (filterSpec == null || ConnectData.inRange(snapshot.getDateCreated(), filterSpec.getStartDate(), filterSpec.getEndDate())) {
						snapshotIds.add(snapshot.getSnapshotId());
					}
				}
			}
		}
		return snapshotIds;
	}

	public List<SnapshotInfoDataObj> getSnapshotInformation(final List<SnapshotIdDataObj> snapshotIds) {
		final List<SnapshotInfoDataObj> snapshots = new ArrayList<SnapshotInfoDataObj>();
		for (final SnapshotIdDataObj snapshotId : snapshotIds) {
			for (final ConnectData.Stream stream : fData.streams) {
				for (final SnapshotInfoDataObj snapshot : stream.snapshots) {
					if (snapshot.getSnapshotId().getId() == snapshotId.getId()) {
						snapshots.add(snapshot);
					}
				}
			}
		}
		return snapshots;
	}
}
