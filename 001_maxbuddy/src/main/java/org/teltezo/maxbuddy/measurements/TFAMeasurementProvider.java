/*
 * Parses a text file from a weather station's logging software, whose path is stored under the
 * "tfa.file" setting, on a fixed one-minute poll. The no-argument updateTemperatures compares the
 * file's modification time with the one seen last and only re-reads when it differs. The File
 * overload walks the lines as header/value pairs, makes one measurement per temperature channel,
 * attaches humidity to channels already collected and passes the list to update. _lastTimestamp is
 * the only state kept between polls.
 */
package org.teltezo.maxbuddy.measurements;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

public class TFAMeasurementProvider extends AbstractMeasurementProvider {

    public static final Log log = LogFactory.getLog(TFAMeasurementProvider.class);
    /**
     * Modification time seen at the last read. File.lastModified returns 0 for a missing file, so
     * a missing file matches the initial 0 and is skipped.
     */
    private long _lastTimestamp = 0;

    @Override
    public boolean isEnabled() {
        return Settings.getBoolean("tfa.enabled", false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        Settings.putBoolean("tfa.enabled", enabled);
    }

    @Override
    protected long getInterval(TimeUnit unit) {
        // Fixed one-minute poll, e.g. a SECONDS unit yields 60.
        return unit.convert(1, TimeUnit.MINUTES);
    }

    @Override
    public void updateTemperatures() throws Exception {
        File f = new File(Settings.get("tfa.file", "NOT_SET"));

        // The same modification time means the file has not changed, so nothing is re-parsed.
        if (_lastTimestamp == f.lastModified()) {
            return;
        }

        // The time is stored before parsing, so a read that fails is not retried until the file
        // changes again.
        _lastTimestamp = f.lastModified();
        updateTemperatures(f);
    }

    @Override
    public String getProviderName() {
        return "TFA KlimaLogg Pro";
    }

    @Override
    public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
        return new TFAConfigPanel(configParent, this);
    }

    /**
     * Humidity is applied only to temperature channels already collected above it. Humidity for
     * any other channel is dropped. After a read error, the last measurements stay and false is returned.
     */
    public boolean updateTemperatures(File f) {
        log.debug("TFA.updateTemperatures(" + f.getAbsolutePath() + ")");
        List<TemperatureMeasurement> sensors = new LinkedList<TemperatureMeasurement>();


        try {
            List<String> lines = FileUtils.readLines(f);
            Iterator<String> iterator = lines.iterator();
            while(iterator.hasNext()) {
                String line = iterator.next();
                // A header such as "[temperature_channel_3]" becomes "3" and sensor ID "TFA_3".
                // The line right after it is read as the value.
                if (line.startsWith("[temperature_channel_")) {
                    line = line.replace("[temperature_channel_", "").replace("]", "");

                    // The value line deg_C="21.4" is stripped to "21.4".
                    String temp = iterator.next().replace("deg_C=", "").replace("\"", "");
                    // "---" marks a channel with no reading, and that channel gets no measurement.
                    if (temp.equals("---")) {
                        continue;
                    }

                    sensors.add(new TemperatureMeasurement("TFA_" + line, Double.parseDouble(temp)));
                } else if (line.startsWith("[humidity_channel_")) {
                    line = line.replace("[humidity_channel_", "").replace("]", "");
                    // The value line percent="55" is stripped to "55".
                    String humidity = iterator.next().replace("percent=", "").replace("\"", "");

                    if (humidity.equals("---")) {
                        continue;
                    }

                    String sensorID = "TFA_" + line;
                    // Humidity lands only on a temperature measurement with the same ID that is
                    // already in the list.
                    for(TemperatureMeasurement tm : sensors) {
                        if (sensorID.equals(tm.getSensorID())) {
                            tm.setHumidity(Double.parseDouble(humidity));
                        }
                    }
                }
            }
        } catch(IOException e) {
            log.error("Error loading file: " + e.getMessage(), e);
            return false;
        }

        // Runs only after the whole file was parsed, so a failed read leaves the previous
        // measurements in place.
        update(sensors);
        return true;
    }

    /**
     * Parses one fixed local file once, for a manual run.
     */
    public static void main(String[] args) {
        new TFAMeasurementProvider().updateTemperatures(new File("C:/ProgramData/KlimaLogg.dat1"));
    }
}
