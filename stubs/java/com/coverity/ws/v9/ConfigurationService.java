/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.util.List;

import javax.jws.WebService;

/**
 * Only these operations are declared here, unlike the real service, which has many more.
 */
@WebService(name = "ConfigurationService", targetNamespace = "http://ws.coverity.com/v9")
public interface ConfigurationService {

	List<ProjectDataObj> getProjects(ProjectFilterSpecDataObj filterSpec);

	List<SnapshotIdDataObj> getSnapshotsForStream(StreamIdDataObj streamId, SnapshotFilterSpecDataObj filterSpec);

	List<SnapshotInfoDataObj> getSnapshotInformation(List<SnapshotIdDataObj> snapshotIds);
}
