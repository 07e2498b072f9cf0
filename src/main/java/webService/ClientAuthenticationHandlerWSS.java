/*
 * Writes credentials into outgoing SOAP requests. Once it is in a binding's handler chain,
 * handleMessage runs for each message. For outbound messages only, it builds a wsse:Security
 * element holding a UsernameToken with the user name and password given to the constructor. It
 * creates a header when the envelope has none. A SOAPException becomes a WebServiceException, so
 * the call fails instead of going out without credentials.
 */
package webService;

import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Adds a WS-Security UsernameToken header (user name and password) to each request
 * sent to Coverity Connect, so that the server knows who asks.
 */
public class ClientAuthenticationHandlerWSS implements SOAPHandler<SOAPMessageContext> {

	public static final String WSSE_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private String fUser;
	private String fPassword;

	public ClientAuthenticationHandlerWSS(String user, String password) {
		fUser = user;
		fPassword = password;
	}

	public boolean handleMessage(SOAPMessageContext context) {
		// MESSAGE_OUTBOUND_PROPERTY is true for requests being sent and false for replies
		// received, so replies pass untouched.
		if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
			try {
				SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
				SOAPHeader header = envelope.getHeader();
				if (header == null) {
					header = envelope.addHeader();
				}
				SOAPElement token = header.addChildElement("Security", "wsse", WSSE_NAMESPACE).addChildElement("UsernameToken", "wsse");
				token.addChildElement("Username", "wsse").addTextNode(fUser);
				token.addChildElement("Password", "wsse").addTextNode(fPassword);
			} catch (SOAPException e) {
				throw new WebServiceException(e);
			}
		}
		return true;
	}

	public boolean handleFault(SOAPMessageContext context) {
		return true;
	}

	public void close(MessageContext context) {
	}

	public Set<QName> getHeaders() {
		// An empty set means this handler declares no mustUnderstand headers of its own.
		return Collections.emptySet();
	}
}
