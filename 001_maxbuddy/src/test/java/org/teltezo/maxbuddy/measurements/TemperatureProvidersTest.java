/*
 * Runs each temperature provider's updateTemperatures against a local server fed from the sample
 * data folder, or reads the sample file directly, and compares the resulting sensor list flattened
 * to text. The providers read every address and credential from Settings, so each test writes
 * those before it builds its provider. Servers bind port 0 and report the real port back, and each
 * one is stopped in finally so a failed assertion does not leave it listening. The last two tests
 * call the providers' argument-taking overloads directly, to check the message for a non-OK answer
 * and the column mapping under a longer table header.
 */
package org.teltezo.maxbuddy.measurements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.TestHome;
import org.teltezo.maxbuddy.Utils;

import com.sun.net.httpserver.HttpServer;

import stubs.weathersources.DwdSource;
import stubs.weathersources.IpweSource;
import stubs.weathersources.WutSource;
import stubs.weathersources.YahooSource;

/** Each provider's scheduled update against its stand-in (or the sample file), then the rules it rests on. */
class TemperatureProvidersTest {

	static {
		// Runs once when the class loads, before any test writes to Settings.
		TestHome.init();
	}

	/**
	 * This path is relative to the working directory, so the tests must start from the module
	 * folder or none of the sample files will resolve.
	 */
	private static final File DATA = new File("../stubs/weather-sources/data");

	/**
	 * Writes each measurement as "ID temp humidity" and joins them with ", ", so one assertEquals
	 * checks order, names and values together; an empty list gives "".
	 */
	private static String sensors(List<TemperatureMeasurement> list) {
		return list.stream().map(m -> m.getSensorID() + " " + m.getTemperature() + " " + m.getHumidity())
				.collect(Collectors.joining(", "));
	}

	private static String advanced(TemperatureMeasurement m) {
		// The cast throws ClassCastException for any provider that returns plain measurements
		// instead of advanced ones.
		AdvancedTemperatureMeasurement a = (AdvancedTemperatureMeasurement) m;
		return a.getAdvancedString() + " / " + a.getAdvancedAnnotation();
	}

	@Test
	void ipweReadsItsPageWithLoginAndNamesTheUnnamedRow() throws Exception {
		// The server requires the same user and password that the settings below supply.
		HttpServer server = IpweSource.start(0, new File(DATA, "ipwe.html"), "admin", "geheim");
		try {
			Settings.put("ipwe1.url", "127.0.0.1:" + server.getAddress().getPort());
			Settings.putBoolean("ipwe1.authenable", true);
			Settings.put("ipwe1.username", "admin");
			// Passwords are stored through Utils.encodePW, the form in which Settings holds them
			// in all of these tests.
			Settings.put("ipwe1.password", Utils.encodePW("geheim"));
			IPWEMeasurementProvider provider = new IPWEMeasurementProvider();
			provider.updateTemperatures();
			// The third row has no name on the page and comes back under the default label; the
			// expected order follows the page.
			assertEquals("Garten [1] 4.5 81.0, Keller [1] 12.0 66.0, Unbenannter Sensor [2] 19.5 48.0",
					sensors(provider.getSensors()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void wutReadsTheSingleLine() throws Exception {
		HttpServer server = WutSource.start(0, new File(DATA, "wut.txt"));
		try {
			Settings.put("wut.host", "127.0.0.1:" + server.getAddress().getPort());
			WUTMeasurementProvider provider = new WUTMeasurementProvider();
			provider.updateTemperatures();
			// The one-line file yields exactly one measurement, with humidity left at 0.0.
			assertEquals("Wintergarten 17.5 0.0", sensors(provider.getSensors()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void yahooReadsTheFeedOfTheCity() throws Exception {
		HttpServer server = YahooSource.start(0, DATA);
		try {
			// yahoo.url carries the scheme and the path, while the city ID is passed as a separate
			// setting.
			Settings.put("yahoo.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/forecastrss");
			Settings.put("yahoo.cityid", "683254");
			YahooMeasurementProvider provider = new YahooMeasurementProvider();
			provider.updateTemperatures();
			assertEquals("Wetter in Musterstadt 7.0 0.0", sensors(provider.getSensors()));
			// The advanced string joins the condition, the wind and the next day's forecast with "
			// | ".
			assertEquals("Größtenteils wolkig | Wind: 13 km/h aus 230° / Morgen: Schauer | 2°C bis 9 °C",
					advanced(provider.getSensors().get(0)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void dwdReadsTheNewestTableOverFtp(@TempDir File home) throws Exception {
		// This rebuilds, under a temporary home, the directory path the FTP server serves the
		// tables from.
		File tables = new File(home, "gds/gds/specials/observations/tables/germany");
		FileUtils.copyDirectory(new File(DATA, "dwd/gds/gds/specials/observations/tables/germany"), tables);
		File old = new File(tables, "aelter.txt");
		FileUtils.write(old, "Station Hoehe Luftdruck Temp Feuchte dd ff fx Wetter Wolken\n"
				+ "Alt 1 1000.0 1.0 50 N 5 10 alt alt\n", StandardCharsets.ISO_8859_1);
		// The extra table is dated one day back (86400000 ms), and the expected result contains
		// none of its "Alt" row, so the provider must pick the most recently modified table.
		old.setLastModified(System.currentTimeMillis() - 86400000L);
		FtpServer server = DwdSource.start(0, home, "kunde", "geheim");
		try {
			Settings.put("dwd.host", "127.0.0.1");
			// The port is read back from the server because it was started on port 0.
			Settings.putInt("dwd.port", DwdSource.getPort(server));
			Settings.put("dwd.username", "kunde");
			Settings.put("dwd.password", Utils.encodePW("geheim"));
			DWDMeasurementProvider provider = new DWDMeasurementProvider();
			provider.updateTemperatures();
			assertEquals("DWD: Berlin Tempelhof 10.2 0.0, DWD: Hamburg 8.4 0.0, DWD: Helgoland 6.8 0.0",
					sensors(provider.getSensors()));
			// Index 1 is Hamburg; the wind speed, the direction and the time stamp all come from
			// its row of the newest table.
			assertEquals("heiter wolkig 15 km/h Süd-West / Stand: 14.03.2024 12:00 UTC",
					advanced(provider.getSensors().get(1)));
		} finally {
			server.stop();
		}
	}

	@Test
	void tfaReadsTheSampleFileAndSkipsTheDashedChannel() throws Exception {
		Settings.put("tfa.file", new File(DATA, "KlimaLogg.dat").getAbsolutePath());
		TFAMeasurementProvider provider = new TFAMeasurementProvider();
		provider.updateTemperatures();
		// channel 2 holds "---"
		assertEquals("TFA_0 21.3 45.0, TFA_1 5.8 88.0", sensors(provider.getSensors()));
	}

	@Test
	void nonOkAnswerEndsInServerReturned() throws Exception {
		HttpServer ipwe = IpweSource.start(0, new File(DATA, "ipwe.html"), "admin", "geheim");
		HttpServer wut = WutSource.start(0, new File(DATA, "wut.txt"));
		HttpServer yahoo = YahooSource.start(0, DATA);
		try {
			Settings.put("yahoo.url", "http://127.0.0.1:" + yahoo.getAddress().getPort() + "/forecastrss");
			// Each call sends a request its server will reject: a wrong password, a missing path,
			// and a city ID the feed server does not answer.
			for (Executable call : List.<Executable>of(
					() -> new IPWEMeasurementProvider().updateTemperatures("127.0.0.1:" + ipwe.getAddress().getPort(), "admin", "falsch"),
					() -> new WUTMeasurementProvider().updateTemperatures("127.0.0.1:" + wut.getAddress().getPort() + "/fehlt"),
					() -> new YahooMeasurementProvider().updateTemperatures("4711"))) {
				// Only the message prefix is fixed; whatever follows it depends on each server's
				// answer.
				assertTrue(assertThrows(IOException.class, call).getMessage().startsWith("Server returned: "));
			}
		} finally {
			ipwe.stop(0);
			wut.stop(0);
			yahoo.stop(0);
		}
	}

	@Test
	void dwdExtendedHeaderShiftsTheColumns() throws Exception {
		// The header has fourteen columns instead of ten, with Tmin, Tmax, RR and SSS placed
		// between humidity and wind, so dd, ff and the weather words sit further right.
		String table = "Station Hoehe Luftdruck Temp Feuchte Tmin Tmax RR SSS dd ff fx Wetter Wolken\n"
				+ "Hamburg 11 1018.2 8.4 76 3.1 9.0 0.0 4.5 NO 20 30 heiter wolkig\n";
		List<TemperatureMeasurement> list = new DWDMeasurementProvider()
				.updateTemperatures(new ByteArrayInputStream(table.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("DWD: Hamburg 8.4 0.0", sensors(list));
		// With no time stamp in the input, the annotation falls back to "Stand: Unbekannt"; "NO"
		// becomes "Nord-Ost" and ff 20 becomes "20 km/h".
		assertEquals("heiter wolkig 20 km/h Nord-Ost / Stand: Unbekannt", advanced(list.get(0)));
	}
}
