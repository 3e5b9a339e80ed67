/*
 * Covers three parts of script support: ScriptUtil.sendEmail delivering to a local SMTP server, a
 * JavaScript file that first fails to load and is then repaired on disk, and setRoomMode refusing
 * incomplete argument lists before anything reaches the connection. The script file lives in
 * Launcher.SCRIPT_DIR, so the test deletes it in finally.
 */
package org.teltezo.maxbuddy.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import de.eq3.max.al.core.command.ClientCommand;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.teltezo.maxbuddy.TestHome;
import org.teltezo.maxbuddy.connection.DummyConnection;
import org.teltezo.maxbuddy.launcher.Launcher;

import stubs.smtpserver.SmtpServer;

class ScriptsTest {

	static {
		TestHome.init();
	}

	@Test
	void sendEmailDeliversToTheMailServer() throws Exception {
		int port;
		// Binds port 0 to learn a free port, then closes the socket so the mail server can take
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GreenMail mail = SmtpServer.start(port);
		// the script's mail goes through the JVM's mail.smtp.* system properties
		System.setProperty("mail.smtp.port", String.valueOf(port));
		try {
			// The connection is null here because sending mail touches no cube; sendEmail reports
			// success as true.
			assertTrue(new ScriptUtil(null).sendEmail("127.0.0.1", "user", "secret", "buddy@example.org",
					"me@example.org", "Fenster offen", "Wohnzimmer"));
			// Waits up to 5000 ms for one message to arrive.
			assertTrue(mail.waitForIncomingEmail(5000, 1));

			assertEquals("Fenster offen", mail.getReceivedMessages()[0].getSubject());
			assertEquals("me@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		} finally {
			System.clearProperty("mail.smtp.port");
			mail.stop();
		}
	}

	@Test
	void scriptWithSyntaxErrorIsNotRunItsConsoleGetsTheErrorAndTheFixedScriptItsOwnInfo() throws Exception {
		File f = new File(Launcher.SCRIPT_DIR, "broken.js");
		// getInfo is valid, but run's parameter list is never closed, so the whole file fails to
		// parse.
		FileUtils.writeStringToFile(f, "function getInfo( info ) { info.name = 'Kaputt'; }\nfunction run( { debug( 'ran' ); }",
				StandardCharsets.UTF_8);
		final List<Object> seen = new ArrayList<>();
		try {
			JavaScript script = new JavaScript(f);
			// The load error replaces the description, since getInfo could not run.
			assertTrue(script.getInfo().getDescription().startsWith("Skript konnte nicht geladen werden"));

			// what "Konsole öffnen" does: listen, then the scripts task runs it
			script.setListener(new IScriptObserver() {
				public void pushDebug(String str) {
					seen.add(str);
				}

				public void pushException(ScriptException ex) {
					seen.add(ex);
				}

				public void reset() {
					seen.clear();
				}
			});
			// Running the broken script gives the listener exactly one ScriptException and no
			// debug line.
			script.execute(new DummyConnection());

			assertEquals(1, seen.size());
			assertTrue(seen.get(0) instanceof ScriptException);

			// fixed, with no interval of its own: the default, not the error's "never"
			FileUtils.writeStringToFile(f, "function getInfo( info ) { info.name = 'Heil'; }\nfunction run() { debug( 'ran' ); }",
					StandardCharsets.UTF_8);
			// Moves the file's time two seconds ahead, so the next execute sees a newer file than
			// the one loaded.
			f.setLastModified(f.lastModified() + 2000);
			script.execute(new DummyConnection());
			// The listener was reset before this run, so it holds only the start message and the
			// script's own debug output.
			assertEquals(List.of("Skript ausführen...", "ran"), seen);
			assertEquals(30, script.getInfo().getInterval());
		} finally {
			f.delete();
		}
	}

	@Test
	void setRoomModeWithWrongParameterCountThrowsBeforeSending() throws Exception {
		final List<ClientCommand> sent = new ArrayList<>();
		// Records commands instead of sending them, so an empty list proves that nothing was
		// issued.
		DummyConnection connection = new DummyConnection() {
			@Override
			public void execute(ClientCommand cmd) {
				sent.add(cmd);
			}
		};
		connection.connect();
		ScriptUtil util = new ScriptUtil(connection);

		// MANUAL with no temperature, and TEMPORARY with only a temperature, both lack arguments
		// their mode needs.
		assertThrows(ScriptException.class, () -> util.setRoomMode(0, "MANUAL"));
		assertThrows(ScriptException.class, () -> util.setRoomMode(0, "TEMPORARY", "21"));
		assertTrue(sent.isEmpty());
	}
}
