/* Stand-in for the Coverity Connect client (API v7) that is generated from its WSDL: its data objects map their fields to XML. */
@XmlAccessorType(XmlAccessType.FIELD)
package com.coverity.ws.v7;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
