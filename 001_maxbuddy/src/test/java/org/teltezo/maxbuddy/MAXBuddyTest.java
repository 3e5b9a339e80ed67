/*
 * Runs the whole program in this JVM with -connect against a CubeServer and drives it through its
 * tray icon. One test walks the Temperaturen menu to set the bedroom permanently, then closes the
 * main window. The other opens the log viewer, toggles its level buttons and saves the log as a
 * zip. Both tests share the static cube and the running program, so state left by one, such as the
 * radiator's mode, is visible to the other. Helpers find menu items by label prefix, fire their
 * first listener on the event thread and read the log list there.
 */
package org.teltezo.maxbuddy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.teltezo.maxbuddy.Windows.await;
import static org.teltezo.maxbuddy.Windows.find;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.teltezo.maxbuddy.launcher.Prerequisites;

import stubs.cube.CubeServer;
import stubs.cube.House;

/** The program as the launcher starts it with -connect, against the cube stand-in (needs a display with a system tray). */
class MAXBuddyTest {

	private static CubeServer cube;

	@BeforeAll
	static void start() throws Exception {
		TestHome.init();
		Prerequisites.config();
		cube = TestHome.startSampleCube();
		MAXBuddy.run(new String[] { "-connect", "127.0.0.1:" + cube.port() });
		// Waits up to 300 × 100 ms, about 30 seconds, for the tray's popup menu. The loop ends
		// without failing, so a missing menu only shows up later as a failure in the tests.
		for (int i = 0; i < 300 && MAXBuddy.TRAY.getPopupMenu() == null; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void trayMenuSwitchesARoomAndClosingTheWindowLeavesTheProgramInTheTray() throws Exception {
		assertTrue(List.of(SystemTray.getSystemTray().getTrayIcons()).contains(MAXBuddy.TRAY));
		Menu temperatures = (Menu) item(MAXBuddy.TRAY.getPopupMenu(), "Temperaturen");
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < temperatures.getItemCount(); i++) {
			labels.add(temperatures.getItem(i).getLabel());
		}
		// The house entry comes first, then a separator item labelled "-", then the three rooms.
		assertEquals(List.of("Haus", "-", "Wohnzimmer", "Schlafzimmer", "Bad"), labels);

		// Follows the chain Schlafzimmer, EIN, Dauerhaft. Each step matches by label prefix, so
		// the labels may carry more text after these words.
		fire(item((Menu) item((Menu) item(temperatures, "Schlafzimmer"), "EIN"), "Dauerhaft"));
		House.Device radiator = cube.house().device(0x0a1b06);
		for (int i = 0; i < 100 && radiator.mode != House.MANUAL; i++) {
			Thread.sleep(100);
		}
		// The loop waits up to 10 seconds for MANUAL. The assertion then checks that the EIN
		// choice set the radiator to 30.5.
		assertEquals(30.5, radiator.setpoint);

		JFrame main = await(JFrame.class, f -> f.getTitle().startsWith("MAX!Buddy :: Übersicht"));
		// WINDOW_CLOSING is dispatched on the event thread and invokeAndWait returns only after
		// the close handling ran, so the visibility checks see its result.
		EventQueue.invokeAndWait(() -> main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING)));
		assertFalse(main.isVisible());
		assertTrue(main.isDisplayable()); // hidden, not disposed
	}

	@Test
	void logViewerListsTheCheckedLevelsAndSavesTheLogAsZip(@TempDir File dir) throws Exception {
		// Each nanoTime call makes its message unique, so lines already in the log cannot match.
		String debug = "Zeile " + System.nanoTime(), info = "Zeile " + System.nanoTime();
		LogFactory.getLog(MAXBuddyTest.class).debug(debug);
		LogFactory.getLog(MAXBuddyTest.class).info(info);
		fire(item(MAXBuddy.TRAY.getPopupMenu(), "Protokoll"));
		JFrame viewer = await(JFrame.class, f -> f.getTitle().equals("MAX!Buddy :: Protokoll"));
		JList<?> list = find(viewer, JList.class, l -> true);
		Thread.sleep(1000); // the list follows on the next 500 ms tick
		// At first the debug line is absent and the info line is listed.
		assertEquals(List.of(false, true), listed(list, debug, info));
		EventQueue.invokeAndWait(() -> {
			// Clicking both level buttons flips what is shown: after the next tick the debug line
			// is listed and the info line is not.
			button(viewer, "Debug").doClick();
			button(viewer, "Info").doClick();
		});
		Thread.sleep(1000);
		assertEquals(List.of(true, false), listed(list, debug, info));

		// invokeLater keeps the test thread free while the click waits in the hint dialog and then
		// in the file chooser; invokeAndWait would block until those closed.
		EventQueue.invokeLater(() -> button(viewer, "Speichern").doClick());
		JOptionPane hint = await(JOptionPane.class, p -> true);
		EventQueue.invokeLater(() -> button(hint, "OK").doClick());
		JFileChooser chooser = await(JFileChooser.class, c -> true);
		EventQueue.invokeLater(() -> {
			// The chosen name has no extension; the test reads protokoll.zip, so saving is
			// expected to append .zip.
			chooser.setSelectedFile(new File(dir, "protokoll"));
			chooser.approveSelection();
		});
		String saved = "";
		// Retries up to 50 times at 100 ms. Opening the zip or its maxbuddy.log entry fails until
		// the file is written, and those failures are swallowed until the info line shows up.
		for (int i = 0; i < 50 && !saved.contains(info); i++) {
			Thread.sleep(100);
			try (ZipFile zip = new ZipFile(new File(dir, "protokoll.zip"))) {
				saved = IOUtils.toString(zip.getInputStream(zip.getEntry("maxbuddy.log")), StandardCharsets.UTF_8);
			} catch (Exception notYet) {
			}
		}
		assertTrue(saved.contains(info));
	}

	/** Which of the messages the list holds, read on the event thread. */
	private static List<Boolean> listed(JList<?> list, String... messages) throws Exception {
		// The list's model is read inside invokeAndWait so the test does not read it while the
		// viewer's timer updates it.
		List<Object> listed = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				listed.add(((LoggingEvent) list.getModel().getElementAt(i)).getMessage());
			}
		});
		return Stream.of(messages).map(listed::contains).collect(Collectors.toList());
	}

	private static AbstractButton button(Component c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static MenuItem item(Menu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			// Returns the first item whose label starts with the text. A shorter text can
			// therefore match an earlier, longer label.
			if (menu.getItem(i).getLabel().startsWith(label)) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError(label);
	}

	private static void fire(MenuItem item) {
		// Calls only the first action listener, passing the item's label as the command. An item
		// without listeners throws on the event thread, not in the test.
		EventQueue.invokeLater(() -> item.getActionListeners()[0]
				.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel())));
	}
}
