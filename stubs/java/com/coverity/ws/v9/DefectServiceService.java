/* Stand-in for the Coverity Connect client (API v9) that is generated from its WSDL. */
package com.coverity.ws.v9;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class DefectServiceService extends Service {

	public DefectServiceService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	public DefectService getDefectServicePort() {
		return super.getPort(new QName("http://ws.coverity.com/v9", "DefectServicePort"), DefectService.class);
	}
}
