/*
 * Queries a remote update endpoint with the local build and OS name, compares the returned
 * major.minor version with the launcher's configured version, and reports a newer one at most once
 * per seven days by storing the notification time in settings. A timer task wraps the check and
 * hands any result to a callback, skipping dummy connections.
 */
package org.teltezo.maxbuddy.updater;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.connection.DummyConnection;
import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.ui.LoginWindowBuilder;

public class UpdateCheck {
    /**
     * Immutable result: both version strings carry an "r" prefix, and url is the site configured
     * under app.url.
     */
    public static class UpdateInfo {
        public final String available;
        public final String installed;
        public final String url;

        public UpdateInfo(String available, String installed, String url) {
            this.available = available;
            this.installed = installed;
            this.url = url;
        }
    }

    public static final Log log = LogFactory.getLog(LoginWindowBuilder.class);

    /**
     * Returns null whenever no notice is due: app.update or app.url is missing, the remote version
     * is malformed or not newer, a notice was given within the last week, or any exception occurs.
     */
    public static UpdateInfo checkUpdate() {
        Properties parameters = Launcher.PARAMETERS;

        String updateURL = parameters.getProperty("app.update", null);
        String updateSite = parameters.getProperty("app.url", null);
        int localMajor = Integer.parseInt(parameters.getProperty("app.version", "0"));
        int localMinor = Integer.parseInt(parameters.getProperty("app.minor", "0"));

        if (updateURL != null && updateSite != null) {
            try {
                String osname = URLEncoder.encode(System.getProperty("os.name"), "ISO-8859-1");

                // For local version 3 minor 4, the query becomes ?build=3_4&os= followed by the
                // encoded OS name.
                updateURL = updateURL + "?build=" + localMajor + "_" + localMinor + "&os=" + osname;

                URL url = new URL(updateURL);
                String remoteVersion;
                try (InputStream in = url.openStream()) {
                    remoteVersion = IOUtils.toString(in);
                }

                if (remoteVersion == null)
                    return null;

                // The reply must have the form major.minor; a reply such as "3.1.2" passes this
                // check but fails the minor parse, and that exception is caught below.
                if (!remoteVersion.contains(".")) {
                    System.out.println("invalid remoteversion format: " + remoteVersion);
                    return null;
                }

                int remoteMajor = Integer.parseInt(remoteVersion.substring(0, remoteVersion.indexOf('.')));
                int remoteMinor = Integer.parseInt(remoteVersion.substring(remoteVersion.indexOf('.') + 1));

                // Major is compared first and minor only when the majors are equal: remote 3.5
                // beats local 3.4, while remote 2.9 does not beat local 3.0.
                if (remoteMajor > localMajor || (remoteMajor == localMajor && remoteMinor > localMinor)) {
                    long lastNotify = Settings.getLong("update.notification", 0L);

                    // Seven days in milliseconds is 604,800,000, which still fits in an int.
                    if (System.currentTimeMillis() - lastNotify < (60 * 60 * 24 * 7 * 1000)) // seven days
                        return null;

                    log.info("Update detected: " + remoteVersion + " / " + localMajor);

                    // The timestamp is written and flushed before returning, so later checks
                    // within the week return null.
                    Settings.putLong("update.notification", System.currentTimeMillis());
                    Settings.flush();

                    return new UpdateInfo(
                            "r" + remoteVersion,
                            "r" + localMajor + "." + localMinor,
                            updateSite);
                } else {
                    return null;
                }
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static TimerTask createUpdateTask(final BuddyConnection connection, final IUpdateCallback callback) {
        return new TimerTask() {
            @Override
            public void run() {

                // Dummy connections never trigger a network check.
                if (connection instanceof DummyConnection)
                    return;

                UpdateInfo info = null;

                if ((info = checkUpdate()) != null) {
                    if (callback != null) {
                        callback.updateAvailable(info);
                    }
                }

            }
        };
    }
}
