/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

public class FileIdDataObj {

	protected String filePathname;

	public String getFilePathname() {
		return filePathname;
	}
}
