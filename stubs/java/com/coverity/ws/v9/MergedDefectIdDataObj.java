/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

public class MergedDefectIdDataObj {

	protected long cid;

	public long getCid() {
		return cid;
	}

	public void setCid(long value) {
		cid = value;
	}
}
