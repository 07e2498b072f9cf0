/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

public class EventDataObj {

	protected boolean main;
	protected int lineNumber;
	protected FileIdDataObj fileId;

	public boolean isMain() {
		return main;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public FileIdDataObj getFileId() {
		return fileId;
	}
}
