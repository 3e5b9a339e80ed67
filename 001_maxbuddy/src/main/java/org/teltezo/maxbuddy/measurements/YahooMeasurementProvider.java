/*
 * Fetches a weather RSS feed over HTTP for a configured city ID and turns it into one temperature
 * measurement with a German weather, wind and forecast summary. The no-argument updateTemperatures
 * reads the city ID from Settings and calls the String overload. That overload builds the URL,
 * performs a GET and hands the response stream to the InputStream overload. The InputStream
 * overload parses the XML and passes the result to update(). The enabled flag, city ID and base
 * URL all live in Settings, and getInterval reports a ten-minute period.
 */
package org.teltezo.maxbuddy.measurements;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.launcher.Prerequisites;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class YahooMeasurementProvider extends AbstractMeasurementProvider {
	public static final Log log = LogFactory.getLog(YahooMeasurementProvider.class);
	
	@Override
	public boolean isEnabled() {
		// When the setting has never been stored, the provider counts as disabled.
		return Settings.getBoolean("yahoo.enabled", false);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		Settings.putBoolean("yahoo.enabled", enabled);
	}
	
	@Override
	protected long getInterval(TimeUnit unit) {
		// Expresses ten minutes in the caller's unit, so SECONDS gives 600 and MILLISECONDS gives
		// 600000.
		return unit.convert(10, TimeUnit.MINUTES);
	}
	
	@Override
	public void updateTemperatures() throws Exception {
		String cityID = Settings.get("yahoo.cityid", null);
		// Without a stored city ID nothing is fetched and no measurement is updated; only a
		// warning is logged.
		if (cityID == null) {
			log.warn("Yahoo#updateTemperatures() cityid not set");
			return;
		}		
		updateTemperatures(cityID);
	}

	public List<TemperatureMeasurement> updateTemperatures(InputStream is) throws Exception {
		List<TemperatureMeasurement> sensors = new LinkedList<TemperatureMeasurement>();
		
		SAXBuilder builder = new SAXBuilder();
		// External entities and external DTD loading are switched off, so the parser reads nothing
		// beyond the given stream.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(is);
		Element root = doc.getRootElement();
		// JDOM's getChild returns null for a missing element, so a feed lacking channel, item,
		// condition, forecast or wind makes the later attribute calls throw NullPointerException.
		Element channel = root.getChild("channel");
		Element item = channel.getChild("item");
		// The yweather prefix is resolved through the namespaces in scope on the element, so the
		// feed must declare that prefix.
		Element condition = item.getChild("condition", item.getNamespace("yweather"));
		Element forecast = item.getChild("forecast", item.getNamespace("yweather"));
		// Wind sits under channel rather than under item.
		Element wind = channel.getChild("wind", channel.getNamespace("yweather"));
		
		int code = Integer.parseInt(condition.getAttributeValue("code"));
		String weatherState = getWeatherFromCode(code);
		
		int windDir = Integer.parseInt(wind.getAttributeValue("direction"));
		// Speed may be fractional: "12.87" rounds to 13.
		int windSpeed = Math.round((float) Double.parseDouble(wind.getAttributeValue("speed")));
		// Produces text such as "13 km/h aus 200°".
		String strWindState = windSpeed + " km/h aus " + windDir + "°";
		
		// For example, code 32 with low 5 and high 14 gives "Morgen: Sonnig | 5°C bis 14 °C".
		String strForecast = "Morgen: "+getWeatherFromCode(Integer.parseInt(forecast.getAttributeValue("code")));
		int forecastMin = Integer.parseInt(forecast.getAttributeValue("low"));
		int forecastMax = Integer.parseInt(forecast.getAttributeValue("high"));
		strForecast += " | "+forecastMin+"°C bis "+forecastMax+" °C";
		
		// The channel description becomes the measurement's name, and the current temperature
		// comes from the condition's temp attribute.
		AdvancedTemperatureMeasurement sensor = new AdvancedTemperatureMeasurement(
				channel.getChildText("description"),
				Double.parseDouble(condition.getAttributeValue("temp")));
		
		sensor.setAdvancedString(weatherState+" | Wind: "+strWindState);
		sensor.setAdvancedAnnotation(strForecast);
		
		sensors.add(sensor);
		
		// The list is handed to update() before it is returned, so callers receive exactly the one
		// measurement already published.
		update(sensors);
		return sensors;
	}
	
	/**
	 * Maps codes 0 to 47 to German condition text, and several codes share a label. Any other
	 * value, for example -1, yields an empty string, which then shows up as an empty leading
	 * segment in the summaries.
	 */
	private String getWeatherFromCode(int code) {
		if (0 == code) {
			return "Tornado";
		} else if (1 == code) {
			return "Tropischer Sturm";
		} else if (2 == code) {
			return "Hurrikane";
		} else if (3 == code) {
			return "Heftiger Gewittersturm";
		} else if (4 == code) {
			return "Gewitterstürme";
		} else if (5 == code) {
			return "Schneeregen";
		} else if (6 == code) {
			return "Graupelschauer";
		} else if (7 == code) {
			return "Graupelschauer";
		} else if (8 == code) {
			return "Gefrierender Nieselregen";
		} else if (9 == code) {
			return "Nieselregen";
		} else if (10 == code) {
			return "Gefrierender Regen";
		} else if (11 == code) {
			return "Schauer";
		} else if (12 == code) {
			return "Schauer";
		} else if (13 == code) {
			return "Schnee";
		} else if (14 == code) {
			return "Leichter Schneefall";
		} else if (15 == code) {
			return "Starker Schneefall";
		} else if (16 == code) {
			return "Schneefall";
		} else if (17 == code) {
			return "Hagel";
		} else if (18 == code) {
			return "Schneeregen";
		} else if (19 == code) {
			return "Dunstig";
		} else if (20 == code) {
			return "Nebelig";
		} else if (21 == code) {
			return "Dunstig";
		} else if (22 == code) {
			return "Smog";
		} else if (23 == code) {
			return "Stürmisch";
		} else if (24 == code) {
			return "Windig";
		} else if (25 == code) {
			return "Kalt";
		} else if (26 == code) {
			return "Bewölkt";
		} else if (27 == code) {
			return "Größtenteils wolkig";
		} else if (28 == code) {
			return "Größtenteils wolkig";
		} else if (29 == code) {
			return "Teilweise bewölkt";
		} else if (30 == code) {
			return "Teilweise bewölkt";
		} else if (31 == code) {
			return "Klar";
		} else if (32 == code) {
			return "Sonnig";
		} else if (33 == code) {
			return "Mild";
		} else if (34 == code) {
			return "Mild";
		} else if (35 == code) {
			return "Hagel";
		} else if (36 == code) {
			return "Heiss";
		} else if (37 == code) {
			return "Lokale Gewitterstürme";
		} else if (38 == code) {
			return "Vereinzelte Gewitterstürme";
		} else if (39 == code) {
			return "Vereinzelte Gewitterstürme";
		} else if (40 == code) {
			return "Vereinzelte Regenschauer";
		} else if (41 == code) {
			return "Starker Schneefall";
		} else if (42 == code) {
			return "Vereinzelter Schneefall";
		} else if (43 == code) {
			return "Starker Schneefall";
		} else if (44 == code) {
			return "Teilweise bewölkt";
		} else if (45 == code) {
			return "Stürmischer Regen";
		} else if (46 == code) {
			return "Schneeregen";
		} else if (47 == code) {
			return "Vereinzelter stürmischer Regen";
		}
		
		return "";
	}
	
	public List<TemperatureMeasurement> updateTemperatures(String cityID) throws Exception {
		log.debug("DWD#updateTemperatures("+cityID+")");
		
		// The city ID is appended unencoded to the configured or default base URL; for cityID 123
		// the default gives ".../forecastrss?w=123&u=c".
		String uri = Settings.get("yahoo.url", "http://weather.yahooapis.com/forecastrss")+"?w="+cityID+"&u=c";
		
        DefaultHttpClient client = new DefaultHttpClient();
        // The client is shut down at the end, which also releases a response left unread.
        try {
            HttpGet httpget = new HttpGet(uri);
            log.debug("Execute: "+httpget.getRequestLine());
            HttpResponse response = client.execute(httpget);
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 aborts before parsing, and the status line goes into the
            // IOException message.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Server returned: "+response.getStatusLine().toString());
            }

            HttpEntity entity = response.getEntity();
            // Whether parsing returns or throws, the entity is consumed, which reads any remaining
            // content and closes its stream.
            try { 
            	return updateTemperatures(entity.getContent());
            } 
            finally { 
            	EntityUtils.consume(entity); 
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
	}

	@Override
	public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
		// The panel receives this provider so that its settings can be applied back to it.
		return new YahooConfigPanel(configParent, this);
	}

	@Override
	public String getProviderName() {
		return "Yahoo Wetter";
	}
	
	public static void main(String[] args) throws Exception {
		Prerequisites.configPath();
		// Configuration path and logging are set up before the fetch, because Settings and the log
		// are used during it.
		Prerequisites.configLogging();
		
		new YahooMeasurementProvider().updateTemperatures("683254");
	}
}
