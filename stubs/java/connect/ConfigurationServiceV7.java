/* Stand-in for a Coverity Connect server: its v7 ConfigurationService, answering from the same data as v9. */
package connect;

import java.util.List;

import javax.jws.WebService;

import com.coverity.ws.v7.ConfigurationService;
import com.coverity.ws.v7.ProjectDataObj;
import com.coverity.ws.v7.ProjectFilterSpecDataObj;
import com.coverity.ws.v7.SnapshotFilterSpecDataObj;
import com.coverity.ws.v7.SnapshotIdDataObj;
import com.coverity.ws.v7.SnapshotInfoDataObj;
import com.coverity.ws.v7.StreamIdDataObj;

@WebService(endpointInterface = "com.coverity.ws.v7.ConfigurationService", targetNamespace = "http://ws.coverity.com/v7",
		serviceName = "ConfigurationServiceService", portName = "ConfigurationServicePort")
public class ConfigurationServiceV7 implements ConfigurationService {

	private ConfigurationServiceV9 fV9;

	public ConfigurationServiceV7(final ConfigurationServiceV9 v9) {
		fV9 = v9;
	}

	public List<ProjectDataObj> getProjects(final ProjectFilterSpecDataObj filterSpec) {
		return ConnectData.convert(fV9.getProjects(ConnectData.convert(filterSpec, com.coverity.ws.v9.ProjectFilterSpecDataObj.class)), ProjectDataObj.class);
	}

	public List<SnapshotIdDataObj> getSnapshotsForStream(final StreamIdDataObj streamId, final SnapshotFilterSpecDataObj filterSpec) {
		// The filter is dropped and null is passed on, so every snapshot of the stream comes back,
		// while Coverity Connect limits them to the filter's dates.
		return ConnectData.convert(fV9.getSnapshotsForStream(ConnectData.convert(streamId, com.coverity.ws.v9.StreamIdDataObj.class), null), SnapshotIdDataObj.class);
	}

	public List<SnapshotInfoDataObj> getSnapshotInformation(final List<SnapshotIdDataObj> snapshotIds) {
		return ConnectData.convert(fV9.getSnapshotInformation(ConnectData.convert(snapshotIds, com.coverity.ws.v9.SnapshotIdDataObj.class)), SnapshotInfoDataObj.class);
	}
}
