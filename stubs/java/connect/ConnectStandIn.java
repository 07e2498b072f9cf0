/*
 * Stand-in for a Coverity Connect server, for running and testing the SIG Metrics Utility here.
 * It serves the v9 and v7 ConfigurationService and DefectService over SOAP (JAX-WS on the JDK's HTTP server)
 * and /config/usergroup/users.csv, all from one data file, to the user and password it is started with.
 * It serves https when the standard javax.net.ssl.keyStore setting names a keystore.
 *
 * run: java -cp target/sig-metrics.jar connect.ConnectStandIn <data file> <port> <user> <password> [<path>]
 */
package connect;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXB;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ConnectStandIn {

	static final String WSSE_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	public static void main(String[] args) throws Exception {
		final ConnectData data = JAXB.unmarshal(new File(args[0]), ConnectData.class);
		final String user = args[2];
		final String password = args[3];
		final String path = args.length > 4 ? args[4] : "";
		final boolean ssl = System.getProperty("javax.net.ssl.keyStore") != null;

		final InetSocketAddress address = new InetSocketAddress("localhost", Integer.parseInt(args[1]));
		final HttpServer server;
		if (ssl) {
			final HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}

		final Handler<SOAPMessageContext> authenticator = new UsernameTokenAuthenticator(user, password);
		final ConfigurationServiceV9 configurationService = new ConfigurationServiceV9(data);
		final DefectServiceV9 defectService = new DefectServiceV9(data);
		publish(server, path + "/ws/v9/configurationservice", configurationService, authenticator);
		publish(server, path + "/ws/v9/defectservice", defectService, authenticator);
		publish(server, path + "/ws/v7/configurationservice", new ConfigurationServiceV7(configurationService), authenticator);
		publish(server, path + "/ws/v7/defectservice", new DefectServiceV7(defectService), authenticator);

		final String basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server.createContext("/config/usergroup/users.csv", exchange -> {
			if (!basicAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			// One line a user; the last login is in the seventh column.
			final StringBuilder csv = new StringBuilder();
			for (final ConnectData.User u : data.users) {
				csv.append("\"" + u.name + "\",\"\",\"\",\"\",\"\",\"\",\"" + (u.lastLogin == null ? "" : u.lastLogin) + "\"\n");
			}
			final byte[] body = csv.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Coverity Connect stand-in listening on " + (ssl ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + path);
	}

	private static void publish(final HttpServer server, final String path, final Object implementor, final Handler<SOAPMessageContext> authenticator) {
		final Endpoint endpoint = Endpoint.create(implementor);
		endpoint.getBinding().setHandlerChain(Arrays.asList((Handler) authenticator));
		endpoint.publish(server.createContext(path));
	}

	/** Refuses, with a SOAP fault, each request whose WS-Security UsernameToken is not the server's user and password. */
	static class UsernameTokenAuthenticator implements SOAPHandler<SOAPMessageContext> {

		private String fUser;
		private String fPassword;

		UsernameTokenAuthenticator(final String user, final String password) {
			fUser = user;
			fPassword = password;
		}

		public boolean handleMessage(final SOAPMessageContext context) {
			if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
				return true;
			}
			try {
				final SOAPHeader header = context.getMessage().getSOAPHeader();
				// Only the first Username and Password elements in the WS-Security namespace are
				// compared, as plain text, wherever they sit in the header. Neither the Security
				// and UsernameToken nesting nor the password type is checked, so a password sent
				// in the UsernameToken profile's digest form never matches here.
				if (header == null || !fUser.equals(text(header, "Username")) || !fPassword.equals(text(header, "Password"))) {
					throw new SOAPFaultException(SOAPFactory.newInstance().createFault(
							"Authentication failed: wrong user name or password", new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Client")));
				}
			} catch (SOAPException e) {
				throw new WebServiceException(e);
			}
			return true;
		}

		private static String text(final SOAPHeader header, final String name) {
			final NodeList nodes = header.getElementsByTagNameNS(WSSE_NAMESPACE, name);
			return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
		}

		public boolean handleFault(final SOAPMessageContext context) {
			return true;
		}

		public void close(final MessageContext context) {
		}

		public Set<QName> getHeaders() {
			return Collections.singleton(new QName(WSSE_NAMESPACE, "Security"));
		}
	}
}
