package org.teltezo.maxbuddy.connection;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Class for controlling a single ETHRLY relay gateway through its HTTP interface.
 * 
 */
public class ETHRLYConnection {

	public static final Log log = LogFactory.getLog(ETHRLYConnection.class);

	/* ETHRLY Gateway connection info */
	private final String _ip;
	private final int _port;
	private final String _username;
	private final String _password;

	public static void main(String[] args) throws Exception {
		ETHRLYConnection c = new ETHRLYConnection("relay-gateway.example", "admin", "password");
		for(int i = 0; i < 10; i++) {
			System.out.println("State: " + c.getRelayStates()._relay2);
			Utils.sleep(4);
			c.toggleRelay(2);
			System.out.println("State: " + c.getRelayStates()._relay2);
			Utils.sleep(4);
		}
		
	}

	public ETHRLYConnection() throws Exception {
		this(Settings.get("export.ethrly.address", "UNDEFINED"),
			 Settings.get("export.ethrly.username", "admin"),
			 Utils.decodePW(Settings.get("export.ethrly.password", Utils.encodePW("password"))));
	}

	public ETHRLYConnection(String address, String username, String password) {
		int port = 80;
		String ip = address;
		if(ip.contains(":")) {
			port = Integer.parseInt(ip.substring(ip.indexOf(':') + 1));
			ip = ip.substring(0, ip.indexOf(':'));
		}
		_ip = ip;
		_port = port;
		_username = username;
		_password = password;
	}

	/**
	 * Returns an object containing the current on/off status of each relay.
	 * 
	 * @return Current relay states and voltage
	 * @throws Exception
	 */
	public ETHRLYRelayState getRelayStates() throws Exception {
		HttpEntity entity = retrieveEntity("status.xml");

		SAXBuilder builder = new SAXBuilder();
		// Reject DOCTYPE declarations so no external entities are resolved
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// getChildText returns null when an element is missing, and then parseInt throws, so the
		// status page must contain led0, led1 and volts.
		Document doc = builder.build(entity.getContent());
		Element root = doc.getRootElement();
		// led0 maps to relay 1 and led1 to relay 2. A relay counts as on only when its value is
		// exactly 1.
		boolean relay1 = Integer.parseInt(root.getChildText("led0")) == 1;
		boolean relay2 = Integer.parseInt(root.getChildText("led1")) == 1;
		int voltage = Integer.parseInt(root.getChildText("volts"));
		return new ETHRLYRelayState(relay1, relay2, voltage);
	}
	
	/**
	 * Returns the content of a page from the http server which controls this 
	 * relay, using the supplied set of credentials in the client.  
	 * 
	 * @param page Page path relative to the server root
	 * @return Entity of the response
	 * @throws Exception
	 */
	private HttpEntity retrieveEntity(String page) throws Exception {

		log.debug("ETHRLYConnection#retrieveEntity(" + page + ")");
		URL parsedURL = new URL("http://" + _ip + ":" + _port + "/" + page);

		// A new client is created for every request.
		DefaultHttpClient client = new DefaultHttpClient();
		// The client is shut down at the end, so the response is read into memory first.
		try {
			HttpHost targetHost = new HttpHost(parsedURL.getHost(), parsedURL.getPort(), parsedURL.getProtocol());

			// Create local execution context
			BasicHttpContext localcontext = new BasicHttpContext();

			log.debug("Using credentials: " + _username + ", ***");
			client.getCredentialsProvider().setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
					new UsernamePasswordCredentials(_username, _password));

			// Generate BASIC scheme object and add it to the local
			// auth cache
			AuthCache authCache = new BasicAuthCache();
			// Putting the Basic scheme in the auth cache makes the client send credentials with the
			// first request instead of waiting for a 401 challenge.
			BasicScheme basicAuth = new BasicScheme();
			authCache.put(targetHost, basicAuth);

			// Add AuthCache to the execution context
			localcontext.setAttribute(ClientContext.AUTH_CACHE, authCache);

			HttpGet httpget = new HttpGet(parsedURL.toURI());
			log.debug("Execute: " + httpget.getRequestLine());
			HttpResponse response = client.execute(targetHost, httpget, localcontext);

			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 is turned into an IOException, so callers never receive an
			// error page as content.
			if(status != HttpStatus.SC_OK) {
				throw new IOException("Server returned: " + response.getStatusLine().toString());
			}
			return new BufferedHttpEntity(response.getEntity());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Takes a state object, and sets the relays 1 and 2 to these 
	 * corresponding parameters. 
	 * 
	 * @param state
	 * @throws Exception
	 */
	public void setRelayStates(ETHRLYRelayState state) throws Exception {
		// The gateway only offers toggling, so a relay is flipped only when its current state
		// differs from the target. Both decisions rest on this single status read.
		ETHRLYRelayState currentState = getRelayStates();
		if(currentState._relay2 != state._relay2) {
			toggleRelay(2);
		}
		if(currentState._relay1 != state._relay1) {
			toggleRelay(1);
		}
	}

	/**
	 * Switches the on/off state of one of the relays.
	 * 
	 * @param relay One indexed relay number 
	 * @throws Exception
	 */
	public void toggleRelay(int relay) throws Exception {
		log.info("toggleRelay(" + relay + ")");
		// Relay numbers are 1-based here but 0-based in the gateway URL: relay 1 is led=0 and
		// relay 2 is led=1.
		if(relay < 1 || relay > 2) {
			throw new IllegalArgumentException("invalid relay");
		}
		HttpEntity entity = retrieveEntity("leds.cgi?led=" + (relay - 1));
		// Reads the whole response body so that it can be logged.
		String response = IOUtils.toString(entity.getContent());
		log.debug("Response: " + response);
	}

	/**
	 * Holds the state of both relays and the voltage reported by the gateway.
	 */
	public static class ETHRLYRelayState {

		private final boolean _relay1;
		private final boolean _relay2;
		private final int _voltage;

		public ETHRLYRelayState(boolean relay1, boolean relay2, int voltage) {
			_relay1 = relay1;
			_relay2 = relay2;
			_voltage = voltage;
		}

		public boolean isRelay1() {
			return _relay1;
		}

		public boolean isRelay2() {
			return _relay2;
		}

		public int getVoltage() {
			return _voltage;
		}
	}

}
