/*
 * Polls an IPWE1 device over HTTP and parses its status page into temperature/humidity readings.
 * The scheduled path reads the host and credentials from Settings. The config panel instead passes
 * its live values to the same fetch method. The fetch normalizes the address, optionally sends
 * preemptive Basic authentication, requires HTTP 200, and streams the body to the parser. The
 * parser turns each data row of the first table inside the first form into a
 * TemperatureMeasurement and hands the whole list to update().
 */
package org.teltezo.maxbuddy.measurements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IPWEMeasurementProvider extends AbstractMeasurementProvider {

	public static final Log	log	= LogFactory.getLog( IPWEMeasurementProvider.class );

	@Override
	public boolean isEnabled() {
		// Persisted flag that MeasurementProviders checks to decide whether this provider is
		// ticked.
		return Settings.getBoolean( "ipwe1.enabled" , false );
	}

	@Override
	public void setEnabled( boolean enabled ) {
		Settings.putBoolean( "ipwe1.enabled" , enabled );
	}

	@Override
	protected long getInterval( TimeUnit unit ) {
		// The stored value is in minutes, defaulting to 5; for example, 5 requested in SECONDS
		// yields 300.
		return unit.convert( Settings.getInt( "ipwe1.interval" , 5 ) , TimeUnit.MINUTES );
	}

	@Override
	public void updateTemperatures() throws Exception {
		// A missing URL becomes "ERR", which is normalized and requested like any other host.
		final String url = Settings.get( "ipwe1.url" , "ERR" );
		if( Settings.getBoolean( "ipwe1.authenable" , false ) ) {
			updateTemperatures( url ,
								Settings.get( "ipwe1.username" , null ) ,
								Utils.decodePW( Settings.get( "ipwe1.password" , null ) ) );
		} else {
			updateTemperatures( url , null , null );
		}
	}

	public void updateTemperatures( String sURL , String username , String password ) throws Exception {
		log.debug( "updateTemperatures(" + sURL + ")" );

		String cleanURL = sURL.toLowerCase();
		if( !cleanURL.startsWith( "http://" ) ) {
			cleanURL = "http://" + cleanURL;
		}

		if( !cleanURL.endsWith( "/ipwe.cgi" ) ) {
			cleanURL += "/ipwe.cgi";
		}

		final URL parsedURL = new URL( cleanURL );
		log.debug( "cleaned: " + parsedURL );

		// URL.getPort returns -1 when no port is given; HttpClient then uses the scheme default,
		// and an AuthScope with -1 matches any port.
		final HttpHost targetHost = new HttpHost( parsedURL.getHost() , parsedURL.getPort() , parsedURL.getProtocol() );
		final DefaultHttpClient client = new DefaultHttpClient();
		// The client is shut down at the end, which also releases a response left unread.
		try {

			final BasicHttpContext localcontext = new BasicHttpContext();

			// Both values must be non-null; the panel passes a null pair when login is unticked.
			if( ( username != null ) && ( password != null ) ) {
				log.debug( "Using credentials: " + username + ", ***" );

				client.getCredentialsProvider().setCredentials( new AuthScope( targetHost.getHostName() , targetHost.getPort() ) , new UsernamePasswordCredentials( username , password ) );

				// Create AuthCache instance
				final AuthCache authCache = new BasicAuthCache();
				// Generate BASIC scheme object and add it to the local
				// auth cache
				final BasicScheme basicAuth = new BasicScheme();
				// Caching a BasicScheme for the host makes the client send the Basic header with
				// the first request instead of waiting for a 401 challenge.
				authCache.put( targetHost , basicAuth );
				// Add AuthCache to the execution context
				localcontext.setAttribute( ClientContext.AUTH_CACHE , authCache );
			}

			final HttpGet httpget = new HttpGet( parsedURL.toURI() );
			log.debug( "Execute: " + httpget.getRequestLine() );
			final HttpResponse response = client.execute( targetHost , httpget , localcontext );

			final int status = response.getStatusLine().getStatusCode();
			// Any non-200 status aborts before parsing; the status line ends up in the caller's
			// error dialog.
			if( status != HttpStatus.SC_OK ) {
				throw new IOException( "Server returned: " + response.getStatusLine().toString() );
			}

			final HttpEntity entity = response.getEntity();
			updateTemperatures( entity.getContent() );
			// Drains whatever the parser left unread; if parsing throws, the finally block still
			// shuts the client down.
			EntityUtils.consume( entity );
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public void updateTemperatures( InputStream stream ) throws Exception {

		final List< TemperatureMeasurement > temperatures = new LinkedList< TemperatureMeasurement >();

		// The page is decoded as ISO-8859-1 before HTML parsing.
		final String content = IOUtils.toString( stream , "ISO-8859-1" );
		final Document doc = Jsoup.parse( content );
		final Element body = doc.body();

		// The page must contain a form with a table; get(0) throws IndexOutOfBoundsException
		// otherwise, and that propagates to the caller.
		final Element formElement = body.getElementsByTag( "form" ).get( 0 );
		final Element tableElement = formElement.getElementsByTag( "table" ).get( 0 );
		final Elements rows = tableElement.getElementsByTag( "tr" );

		// Removing the header means indexOf below is zero-based over data rows. A table with no
		// rows throws here.
		rows.remove( 0 ); // first row is headers

		for( final Element row : rows ) {
			// Column 0 is ignored. Cells 1 to 4 are ID, name, temperature and humidity, so a row
			// with fewer than five cells throws.
			final Elements data = row.getElementsByTag( "td" );
			final String sensorID = data.get( 1 ).text();
			final String sensorName = data.get( 2 ).text();
			String sensorTemperature = data.get( 3 ).text();
			// Strips character 176 and every 'C', then trims, leaving just the number for parsing.
			sensorTemperature = sensorTemperature.replace( (char) 176 , ' ' ).replace( 'C' , ' ' ).trim();
			String sensorHumidity = data.get( 4 ).text();
			sensorHumidity = sensorHumidity.replace( '%' , ' ' ).trim();

			log.debug( "Found sensor: " + sensorName + " [" + sensorID + "]" );
			
			String exportID = null;
			// If there is a name, the ID is "name [sensorID]", or "name [rowIndex]" when the
			// sensor ID is blank. With no name, both values must be present to get "Unbenannter
			// Sensor [rowIndex]". A row with no name and a missing value is skipped. For example,
			// an unnamed third data row becomes "Unbenannter Sensor [2]".
			if( sensorName.length() > 0 ) {
				exportID = sensorName;
				if( sensorID.length() > 0 ) {
					exportID += " [" + sensorID + "]";
				} else {
					exportID += " [" + rows.indexOf( row ) + "]";
				}
			} else if( ( sensorTemperature.length() > 0 ) && ( sensorHumidity.length() > 0 ) ) {
				exportID = "Unbenannter Sensor [" + rows.indexOf( row ) + "]";
			}
			
			log.debug( "Sensor export ID: " + exportID + "/ T:" + sensorTemperature + " / H:" + sensorHumidity );

			if( exportID != null ) {
				double temperature = 0;
				double humidity = 0;
				// A value that fails to parse is logged and left at 0, so the sensor is still
				// reported rather than dropped.
				try {
					temperature = Utils.parseDouble( sensorTemperature );
				} catch( final NumberFormatException ex ) {
					log.error( "Error parsing sensor temperature [" + sensorTemperature + "]" , ex );
				}
				try {
					humidity = Utils.parseDouble( sensorHumidity );
				} catch( final NumberFormatException ex ) {
					log.error( "Error parsing sensor humidity [" + sensorHumidity + "]" , ex );
				}

				temperatures.add( new TemperatureMeasurement( exportID , temperature , humidity ) );
			}
		}

		log.debug( "updateTemperatures() = " + temperatures.size() );
		// The list goes to update even when it is empty.
		update( temperatures );
	}

	@Override
	public IConfigurationPanel getConfigurationPanel( IConfigParent configParent ) {
		// A fresh panel bound to this provider on every call.
		return new IPWEConfigPanel( configParent , this );
	}

	@Override
	public String getProviderName() {
		return "ELV IPWE1";
	}
}
