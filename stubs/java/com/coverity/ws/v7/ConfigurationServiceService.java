/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL. */
package com.coverity.ws.v7;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class ConfigurationServiceService extends Service {

	public ConfigurationServiceService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	public ConfigurationService getConfigurationServicePort() {
		return super.getPort(new QName("http://ws.coverity.com/v7", "ConfigurationServicePort"), ConfigurationService.class);
	}
}
