/*
 * Loads weather observations over FTP. It logs in, changes to a fixed observation-tables
 * directory, lists it, downloads the most recently modified file to a temp file, and parses that
 * file's station table. Each station row becomes an AdvancedTemperatureMeasurement with a
 * description, wind speed and wind direction. The sorted list is published through update. The
 * enabled flag, host, port and credentials come from Settings, and the 10-minute interval
 * throttles tick.
 */
package org.teltezo.maxbuddy.measurements;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.launcher.Prerequisites;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

public class DWDMeasurementProvider extends AbstractMeasurementProvider
{
    public static final Log log = LogFactory.getLog(DWDMeasurementProvider.class);

    public boolean isEnabled() {
        return Settings.getBoolean("dwd.enabled", false);
    }

    public void setEnabled(boolean enabled) {
        Settings.putBoolean("dwd.enabled", enabled);
    }

    protected long getInterval(TimeUnit unit) {
        // Ten minutes in the requested unit. For MILLISECONDS this is 600000, which tick compares
        // with the elapsed milliseconds.
        return unit.convert(10, TimeUnit.MINUTES);
    }

    public void updateTemperatures() throws Exception {
        String username = Settings.get("dwd.username", null);
        String password = Utils.decodePW(Settings.get("dwd.password", null));
        // Both values must be present to connect. Otherwise only a warning is logged, and
        // getSensors keeps returning the previous list.
        if ( username!=null && password!=null )
        {
            updateTemperatures(username, password);
        }
        else
        {
            log.warn("DWD#updateTemperatures() Username or password not set");
        }
    }

    /**
     * Parses a DWD observation table read as ISO-8859-1. A line containing "Wetterbeobachtungen
     * von" sets the timestamp. Lines with fewer than 10 tokens are skipped before the first data
     * row, and the first such line after it ends parsing. A "Station" header decides the column
     * layout for all later rows.
     */
    public List<TemperatureMeasurement> updateTemperatures(InputStream is) throws Exception
    {
        List<TemperatureMeasurement> sensors = new LinkedList<TemperatureMeasurement>();
        LineIterator iterator = IOUtils.lineIterator(is, "ISO-8859-1");
        // Kept if the file has no header line with a timestamp.
        String timestamp = "Unbekannt";
        boolean extendedLog = false;
        boolean validDataReached = false;
        while ( iterator.hasNext() )
        {
            String line = iterator.next().trim();
            if ( line.isEmpty() ) continue;
            if ( line.contains("Wetterbeobachtungen von") )
            {
                // Takes the text after the first comma. Without a comma, indexOf returns -1 and
                // substring(0) keeps the whole line.
                timestamp = line.substring(line.indexOf(',')+1   ).trim();
                continue;
            }
            StringTokenizer tok = new StringTokenizer(line);
            if ( tok.countTokens() < 10 ) {
                if ( validDataReached )
                {
                    log.debug("End of data: " + line);
                    break;
                }
                else
                {
                    log.debug("DWD#updateTemperatures() skip " + line);
                    continue;
                }
            }
            if ( line.startsWith("Station") )
            {
                // A header with exactly 14 tokens means four extra columns follow the column after
                // the temperature.
                extendedLog = tok.countTokens()==14;
                log.debug("Extended log: " + line);
                continue;
            }
            try
            {
                String name = tok.nextToken();
                // Worked example: for the tokens "A B 1 2 3.5", "B" is not an integer, so the name
                // becomes "A B", "1" and "2" are skipped and the temperature is "3.5". For "A 1 2
                // 3.5", "1" is consumed as name2, "2" is skipped by the next line, and the
                // temperature is again "3.5".
                String name2 = tok.nextToken();
                // a non-numeric second token belongs to the station name
                try
                {
                    Integer.parseInt(name2);
                }
                catch ( NumberFormatException ex )
                {
                    name += " " + name2;
                    tok.nextToken();
                }
                tok.nextToken();
                String temp = tok.nextToken();
                try
                {
                    // Used only as a check. A row with a non-numeric temperature is skipped and
                    // does not set validDataReached.
                    Double.parseDouble(temp);
                }
                catch ( NumberFormatException ex)
                {
                    log.debug("DWD#updateTemperatures() skip " + line);
                    continue;
                }
                tok.nextToken();
                if ( extendedLog )
                {
                    // additional columns of the extended format
                    tok.nextToken();
                    tok.nextToken();
                    tok.nextToken();
                    tok.nextToken();
                }
                // Known German compass abbreviations are spelled out, and any other value is kept
                // as it is.
                String windDir = tok.nextToken();
                if ( "S".equalsIgnoreCase(windDir)) windDir = "Süd";
                else if ( "SO".equalsIgnoreCase(windDir)) windDir = "Süd-Ost";
                else if ( "SW".equalsIgnoreCase(windDir)) windDir = "Süd-West";
                else if ( "N".equalsIgnoreCase(windDir)) windDir = "Nord";
                else if ( "NO".equalsIgnoreCase(windDir)) windDir = "Nord-Ost";
                else if ( "NW".equalsIgnoreCase(windDir)) windDir = "Nord-West";
                else if ( "O".equalsIgnoreCase(windDir)) windDir = "Ost";
                else if ( "W".equalsIgnoreCase(windDir)) windDir = "West";
                String windSpeed = tok.nextToken();
                // Skips the column after the wind speed.
                tok.nextToken();
                // remaining tokens form the description
                String desc = "";
                while ( tok.hasMoreElements() )
                {
                    desc += tok.nextToken() + " ";
                }
                // Worked example: "--- --- " becomes " -   -  " after the first replace. The
                // second replace then removes "-   -", leaving only spaces. So two adjacent
                // placeholders vanish, while a single one becomes " - ".
                desc = desc.replace("---", " - ");
                desc = desc.replace("-   -", "");
                AdvancedTemperatureMeasurement sensor =
                        new AdvancedTemperatureMeasurement("DWD: " + name, Utils.parseDouble(temp));
                // desc ends with a space, so a description "bedeckt", a speed of 12 and "N" give
                // "bedeckt 12 km/h Nord".
                sensor.setAdvancedString(desc + windSpeed + " km/h " + windDir);
                sensor.setAdvancedAnnotation("Stand: " + timestamp);
                sensors.add(sensor);
                // From here on, a short line is read as the end of the table rather than a
                // preamble.
                validDataReached = true;
            }
            catch ( Exception ex )
            {
                log.error("DWD parser errror: " + line);
                // Rethrowing aborts the whole parse before update is called, so the previous
                // sensor list stays in place.
                throw ex;
            }
        }
        log.debug("DWD#updateTemperatures() " + sensors.size() + " probes retrieved");
        // Uses TemperatureMeasurement's natural ordering.
        Collections.sort(sensors);
        // Publishes the list whether the caller is tick or the config panel's test.
        update(sensors);
        return sensors;
    }

    public List<TemperatureMeasurement> updateTemperatures(String username, String password) throws Exception {
        log.debug("DWD#updateTemperatures("+username+", ****)");
        final FTPClient ftp = new FTPClient();
        log.debug("DWD#updateTemperatures() ftp connect");
        // Host and port come from Settings, with defaults. If connect fails, the exception leaves
        // before the try block, so no disconnect thread is started.
        ftp.connect(Settings.get("dwd.host", "ftp-outgoing2.dwd.de"), Settings.getInt("dwd.port", 21));
        try {
            log.debug("DWD#updateTemperatures() ftp login");
            ftp.login(username, password);
            String wd = "/gds/gds/specials/observations/tables/germany/";
            log.debug("DWD#updateTemperatures() ftp chwd " + wd);
            ftp.changeDirectory(wd);
            log.debug("DWD#updateTemperatures() ftp pwd " + ftp.currentDirectory());
            // Passive mode is set before list and download, which are the calls that open data
            // connections.
            ftp.setPassive(true);
            log.debug("DWD#updateTemperatures() ftp list");
            // The listing is sorted with the newest modification date first, so getFirst is the
            // latest table.
            LinkedList<FTPFile> files = new LinkedList<FTPFile>(Arrays.asList(ftp.list()));
            Collections.sort(files, new Comparator<FTPFile>()
            {
                public int compare(FTPFile o1, FTPFile o2)
                {
                    // newest file first!
                    return o2.getModifiedDate().compareTo(o1.getModifiedDate());
                }
            });
            log.debug("DWD#updateTemperatures() ftp " + files.size() + " files");
            if ( files.isEmpty() )
            {
                // An empty directory yields null. The panel's test reports this as a failure, and
                // tick ignores the return value.
                return null;
            }
            String filename = files.getFirst().getName();
            // deleteOnExit is a fallback in case the delete in the finally block below does not
            // remove the file.
            File temp = File.createTempFile("dwd~", ".temp");
            temp.deleteOnExit();
            log.debug("DWD#updateTemperatures() ftp retr " + filename);
            ftp.download(filename, temp);
            log.debug("DWD#updateTemperatures() parse data...");
            FileInputStream fis = null;
            try
            {
                return updateTemperatures(fis = FileUtils.openInputStream(temp));
            }
            finally {
                // The stream is closed before the delete, because some platforms refuse to delete
                // a file that is still open.
                IOUtils.closeQuietly(fis);
                temp.delete();
            }
        }
        finally {
            // disconnect in the background so the caller does not wait for it
            new Thread(new Runnable() {
                public void run()
                {
                    log.debug("DWD#updateTemperatures() ftp quit");
                    try
                    {
                        // The true argument requests a graceful disconnect. Any failure is ignored
                        // because the result has already been returned or thrown.
                        ftp.disconnect(true);
                    }
                    catch (Exception e)
                    {
                        // ignored
                    }
                }
            }).start();
        }
    }

    public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
        // Each call returns a new panel bound to this provider.
        return new DWDConfigPanel(configParent, this);
    }

    public String getProviderName() {
        return "Deutscher Wetterdienst";
    }

    /**
     * Configures logging and runs one fetch with the stored settings. The result shows up only in
     * the log.
     */
    public static void main(String[] args) throws Exception {
        Prerequisites.configLogging();
        new DWDMeasurementProvider().updateTemperatures();
    }
}
