/*
 * Fetches a single reading from a networked thermometer over HTTP. The host comes from the
 * "wut.host" setting and the poll interval in minutes from "wut.interval". updateTemperatures()
 * reads the host, the String overload turns it into a URL ending in "/Single" and performs the
 * GET, and the InputStream overload parses the body into one measurement and passes it to update.
 * The settings panel's test button calls the String overload directly with the typed host.
 */
package org.teltezo.maxbuddy.measurements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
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

public class WUTMeasurementProvider extends AbstractMeasurementProvider {

    public static final Log log = LogFactory.getLog(WUTMeasurementProvider.class);

    @Override
    public boolean isEnabled() {
        return Settings.getBoolean("wut.enabled", false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        Settings.putBoolean("wut.enabled", enabled);
    }

    @Override
    protected long getInterval(TimeUnit unit) {
        // Interval in minutes from the settings, default 5 (the settings panel's first choice).
        return unit.convert(Settings.getInt("wut.interval", 5), TimeUnit.MINUTES);
    }

    @Override
    public void updateTemperatures() throws Exception {
        String host = Settings.get("wut.host", "ERR");
        updateTemperatures(host);
    }

    public void updateTemperatures(String host) throws Exception {
        log.debug("updateTemperatures(" + host + ")");

        String cleanURL = host;
        if (!cleanURL.startsWith("http://")) {
            cleanURL = "http://" + cleanURL;
        }

        if (!cleanURL.endsWith("/Single")) {
            cleanURL = cleanURL + "/Single";
        }

        // Throws MalformedURLException for input that cannot form a URL, and it propagates to the
        // caller.
        URL parsedURL = new URL(cleanURL);
        log.debug("cleaned: " + parsedURL);

        DefaultHttpClient client = new DefaultHttpClient();
        // The client is shut down at the end, which also releases a response left unread.
        try {
            HttpGet httpget = new HttpGet(parsedURL.toURI());

            log.debug("Execute: " + httpget.getRequestLine());

            HttpResponse response = client.execute(httpget);
            int status = response.getStatusLine().getStatusCode();

            // Any status other than 200 becomes an IOException carrying the status line.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Server returned: " + response.getStatusLine().toString());
            }

            HttpEntity entity = response.getEntity();
            // The body is parsed first, and consume then drains whatever is left of the entity.
            updateTemperatures(entity.getContent());

            EntityUtils.consume(entity);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Expects semicolon-separated tokens: the first is skipped, the second becomes the sensor ID
     * and the third is the temperature. For "x;Kitchen;21,5°C" this gives ID "Kitchen" and 21.5.
     * Fewer than three tokens makes nextToken throw NoSuchElementException.
     */
    public void updateTemperatures(InputStream stream) throws Exception {
        List<TemperatureMeasurement> temperatures = new LinkedList<TemperatureMeasurement>();

        String content = IOUtils.toString(stream, "ISO-8859-1");
        log.debug("Returned string: " + content);

        StringTokenizer strTok = new StringTokenizer(content, ";");

        strTok.nextToken();

        String name = strTok.nextToken();

        String temp = strTok.nextToken();

        // Strips the degree sign and "C", then turns the decimal comma into a dot so
        // Double.parseDouble accepts it.
        temp = temp.replace("\u00B0", "").replace("C", "").replace(",", ".");

        // Each response yields exactly one measurement.
        temperatures.add(new TemperatureMeasurement(name, Double.parseDouble(temp)));

        log.debug("updateTemperatures() = " + temperatures.size());
        update(temperatures);
    }

    @Override
    public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
        return new WUTConfigPanel(configParent, this);
    }

    @Override
    public String getProviderName() {
        return "W&T WebThermograph";
    }

    /**
     * Sets up the config path and logging before a one-off manual fetch.
     */
    public static void main(String[] args) throws Exception {
        Prerequisites.configPath();
        Prerequisites.configLogging();

        new WUTMeasurementProvider().updateTemperatures("http://thermo.example:82/Single");
    }
}
