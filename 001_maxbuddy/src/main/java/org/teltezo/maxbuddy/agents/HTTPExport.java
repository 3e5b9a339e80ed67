/*
 * A scheduled agent that sends the latest cube state to a configured URL as a form-encoded HTTP
 * POST, one field per export column. runAgent reads the URL from Settings and hands it to runPush.
 * runPush flattens the state with ExportUtils.createData, pairs each column name with its value,
 * posts them, logs the response body, and returns the status line.
 */
package org.teltezo.maxbuddy.agents;

import de.eq3.max.al.core.cubestate.IMaxCubeState;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

public class HTTPExport extends AbstractAgent
{
  private static final Log					log	= LogFactory.getLog(HTTPExport.class);

	@Override
	public String getAgentName()
	{
		return "HTTP-Export";
	}
	@Override
	public IConfigurationPanel getConfigurationPanel(IConfigParent configParent)
	{
		return new HTTPExportConfigPanel( configParent );
	}
	@Override
	protected long getInterval(TimeUnit unit)
	{
		// The setting is in minutes with a default of 5, converted to the unit the caller asks
		// for, e.g. 5 minutes becomes 300000 milliseconds.
		return unit.convert(Settings.getInt("export.push.interval",5),TimeUnit.MINUTES); 
	}
	@Override
	public boolean isEnabled()
	{
		return Settings.getBoolean("export.push.enabled",false);
	}
	@Override
	public void setEnabled(boolean enabled)
	{
		Settings.putBoolean("export.push.enabled",enabled);
	}
	@Override
	public void runAgent(BuddyConnection connection) throws Exception
	{
		log.debug("runPush()");
		String url = Settings.get("export.push.url", null);
		// A missing URL ends the run with an exception before any state is read.
		if ( url == null ) throw new IOException("URL invalid: "+url);
		runPush( connection, url );
	}

	/**
	 * Public and given the URL directly, so it can be called with an address that is not yet saved
	 * in Settings.
	 */
	public StatusLine runPush( BuddyConnection connection, String url ) throws IOException
	{
		log.debug("runPush("+url+")");
		IMaxCubeState state = connection.getLastState();
		
		HttpParams params = new SyncBasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUserAgent(params, "MAXBuddy/"+Launcher.VERSION+"."+Launcher.MINOR);
		
		ExportUtils.DataSet ds = ExportUtils.createData(state,false);
		List<NameValuePair> data = new LinkedList<NameValuePair>();
		// The indexes line up because createData fills header and record in lockstep.
		for ( int i=0; i<ds._header.length; i++ )
		{
			data.add( new BasicNameValuePair(ds._header[i], ds._record[i]) );
		}
		
		HttpPost post = new HttpPost( url );
		post.setEntity( new UrlEncodedFormEntity(data) );
		
		// A new client is built for each push, and the finally block below always shuts it down.
		HttpClient client = new DefaultHttpClient(params);
		try
		{
			HttpResponse response = client.execute( post );

			// check the response; an answer without a body (e.g. 204) has no entity
			if ( response.getEntity() != null )
			{
				// The whole body is read and logged line by line at debug level, skipping blank
				// lines.
				List<String> lines = IOUtils.readLines( response.getEntity().getContent() );
				for ( String line : lines ) { if (!line.trim().isEmpty()) log.debug("HTTP Response: "+line); }
			}
			
			// Any status other than 200, including other 2xx codes, is logged as an error. It is
			// still returned, not thrown.
			if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK ) log.error( "Http POST error, status "+response.getStatusLine() );
			return response.getStatusLine();
		}
		finally
		{
			// Runs on success and on exception alike, releasing the client's connections after
			// every push.
			client.getConnectionManager().shutdown();
		}
	}

	
}
