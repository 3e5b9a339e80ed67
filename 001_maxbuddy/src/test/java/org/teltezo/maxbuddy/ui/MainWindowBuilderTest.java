/*
 * Builds the main window and the settings window on the Swing event thread against a simulated
 * cube holding the sample house, then checks what reaches the cube or the notification panel.
 * Private fields and the private updateDutyCycleStatus are reached by reflection, through
 * Windows.field and getDeclaredMethod. openMainWindow connects before it builds the frame, and the
 * AfterEach hook disposes whatever frame a test left in the shared field. Settings changed for a
 * test are reset in finally.
 */
package org.teltezo.maxbuddy.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.teltezo.maxbuddy.Windows.field;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomPermanentMode;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.teltezo.maxbuddy.SampleCube;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.connection.Order;
import org.teltezo.maxbuddy.ui.notifications.BatteryWarningBadge;
import org.teltezo.maxbuddy.ui.notifications.NotificationController;
import org.teltezo.maxbuddy.ui.notifications.RadioWarningBadge;
import org.teltezo.maxbuddy.ui.notifications.RoomDeviceWarningBadge;
import org.teltezo.maxbuddy.ui.settings.SettingsWindowBuilder;
import org.teltezo.maxbuddy.ui.settings.SingleRoomConfigPanel;
import org.teltezo.maxbuddy.ui.settings.SingleThermostatConfigPanel;

import stubs.cube.House;

/** Main window and settings window against the cube stand-in with the sample house (needs a display). */
class MainWindowBuilderTest extends SampleCube {

	private MainWindowBuilder main;
	/**
	 * Set either by openMainWindow or by the settings test; dispose skips it while it is null.
	 */
	private JFrame frame;

	@AfterEach
	void dispose() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	private void openMainWindow() throws Exception {
		connection.connect();
		main = new MainWindowBuilder(connection);
		SwingUtilities.invokeAndWait(() -> frame = main.buildFrame());
	}

	@Test
	void wholeHouseOrderGoesToEveryRealRoomButThePumpRoom() throws Exception {
		Settings.putBoolean("export.pumproom.enable", true);
		// Room 2 becomes the pump room, and one virtual room is added; the whole-house order has
		// to skip both.
		Settings.putInt("export.pumproom.roomid", 2);
		Settings.putInt("virtual.rooms", 1);
		try {
			openMainWindow();
			House house = cube.house();
			// The counter is read before the order, so the assertion counts only the radiograms
			// the order causes.
			int radiograms = house.dutyCycle;

			// A null room addresses the whole house.
			SwingUtilities.invokeAndWait(() -> main.changeRoomTemp(null, new Order(19.5)));
			// Waits up to 30 s for the window's background tasks to finish.
			for (int i = 0; i < 300 && main.hasActiveTasks(); i++) {
				Thread.sleep(100);
			}

			// Two radiograms, one for each real room that is not the pump room: the living room
			// with 0x0a1b01 and the bath with 0x0a1b08.
			assertEquals(radiograms + 2, house.dutyCycle); // the stand-in counts one per radiogram
			assertEquals(19.5, house.device(0x0a1b01).setpoint);
			assertEquals(House.MANUAL, house.device(0x0a1b08).mode);
			assertEquals(19.5, house.device(0x0a1b08).setpoint);
			// 0x0a1b06 is in the pump room (its eco of 16 is the bedroom's), so it stays in auto.
			assertEquals(House.AUTO, house.device(0x0a1b06).mode);
		} finally {
			// Both settings are reset so that later tests see the plain house.
			Settings.putBoolean("export.pumproom.enable", false);
			Settings.putInt("virtual.rooms", 0);
		}
	}

	@Test
	void lowBatteryWithoutTransmitErrorRaisesOnlyTheBatteryBadge() throws Exception {
		openMainWindow(); // the room panels judge the states copied at connect

		// The lists are compared whole, so a battery badge for 0x0a1b08, or a second badge of
		// either kind, fails the test.
		assertEquals(List.of(0x0a1b06), badgedDevices(BatteryWarningBadge.class));
		assertEquals(List.of(0x0a1b08), badgedDevices(RadioWarningBadge.class));
	}

	@Test
	void dutyCycleErrorBadgeGoesWhenTheDutyCycleFalls() throws Exception {
		// A duty cycle of 98 set before connecting puts the error badge up at the first status
		// update.
		cube.house().dutyCycle = 98;
		openMainWindow();
		// The badge is read from the private field so that later checks can look it up in the
		// controller's list.
		Object error = field(main, "_dutyCycleErrorBadge");
		updateDutyCycleStatus();
		assertTrue(main.getNotificationController().getBadges().contains(error));
		connection.execute(new SetRoomPermanentMode(2, 21.0)); // the stand-in answers 99

		connection.close();
		cube.house().dutyCycle = 4;
		// Reconnecting copies the new duty cycle of 4 into the state the window reads.
		connection.connect();
		updateDutyCycleStatus();
		assertFalse(main.getNotificationController().getBadges().contains(error));
	}

	@Test
	void clearTakesTheShownBadgeOffThePanel() throws Exception {
		openMainWindow();
		NotificationController controller = main.getNotificationController();
		Object shown = null;
		// The panel shows its content asynchronously, so the private _currentContent is polled for
		// up to about 10 s.
		for (int i = 0; i < 100 && shown == null; i++, Thread.sleep(100))
			shown = field(controller, "_currentContent");
		assertTrue(components(controller).contains(shown));

		// clear must take the shown component off the panel itself, which components reads back.
		controller.clear();
		assertFalse(components(controller).contains(shown));
	}

	private static List<Object> components(NotificationController controller) throws Exception {
		List<Object> components = new ArrayList<>();
		// The panel's children are read on the event thread, where Swing components are meant to
		// be accessed.
		SwingUtilities.invokeAndWait(() -> components.addAll(List.of(((JPanel) field(controller, "_panel")).getComponents())));
		return components;
	}

	private void updateDutyCycleStatus() throws Exception {
		// The method is private, hence the reflection; it runs on the event thread, and a
		// reflective failure is rethrown as an AssertionError so the lambda needs no checked
		// exception.
		java.lang.reflect.Method update = MainWindowBuilder.class.getDeclaredMethod("updateDutyCycleStatus");
		update.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				update.invoke(main);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		SwingUtilities.invokeAndWait(() -> { }); // removals are posted to the event queue
	}

	private List<Integer> badgedDevices(Class<? extends RoomDeviceWarningBadge> type) {
		// Maps each badge of the given type to its device's radio address, keeping badge order.
		return main.getNotificationController().getBadges().stream().filter(type::isInstance)
				.map(b -> ((RoomDeviceWarningBadge) b).getDevice().getRadioAddress()).collect(Collectors.toList());
	}

	@Test
	void closingTheSettingsTurnsChangedSelectionsIntoCommands() throws Exception {
		cube.house().device(0x0a1b01).offset = 0; // its room's wall thermostat shows 0.0 for it
		// A valve offset of 10, set beforehand, must come through the settings commands unchanged.
		cube.house().device(0x0a1b01).valveOffset = 10;
		connection.connect();
		SettingsWindowBuilder settings = new SettingsWindowBuilder(connection);
		SwingUtilities.invokeAndWait(() -> {
			frame = settings.buildFrame();
			// The first room panel in component order is the living room; get(3) below is the
			// thermostat panel for the bath's 0x0a1b08.
			SingleRoomConfigPanel livingRoom = find(frame, SingleRoomConfigPanel.class).get(0);
			combo(livingRoom, "cmbEco").setSelectedItem(18.0);
			combo(livingRoom, "cmbWindowOpen").setSelectedItem(12.5);
			combo(livingRoom, "cmbDuration").setSelectedItem(10);
			combo(find(frame, SingleThermostatConfigPanel.class).get(3), "cmbOffset").setSelectedItem(0.5);
			// Closing the window is what turns the changed selections into commands.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});

		// A duration of 10 shows up as the boost change, and the radiator's boostMinutes of 10
		// below confirms it.
		List<ClientCommand> commands = settings.getChangeCommands();
		assertEquals(List.of("Wohnzimmer: Setze Eco-Temperatur auf 18,0°C",
				"Wohnzimmer: Setze Fenster-Offen-Temperatur auf 12,5°C", "Wohnzimmer: Ändere Boost-Einstellungen",
				"Bad, Heizkörper Bad: Ändere Temperaturoffset auf 0,5°C"),
				commands.stream().map(c -> Utils.toString(c, connection.getLastState())).collect(Collectors.toList()));

		for (ClientCommand c : commands) { // as the main window sends them, with refreshes in between
			connection.execute(c);
			connection.refresh();
		}
		House.Device radiator = cube.house().device(0x0a1b01);
		assertEquals(18.0, radiator.eco);
		assertEquals(12.5, radiator.windowOpenTemp);
		assertEquals(10, radiator.boostMinutes);
		assertEquals(15, radiator.windowOpenMinutes); // what no command changed stays
		assertEquals(100, radiator.maxValve);
		assertEquals(10, radiator.valveOffset);
		assertEquals(0.5, cube.house().device(0x0a1b08).offset);
		// The bedroom's eco of 16 is unchanged, because only the living room's eco was edited.
		assertEquals(16.0, cube.house().device(0x0a1b06).eco);
	}

	/**
	 * Depth-first search: a component that matches is not searched any further, so a match nested
	 * inside another match is not returned.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	private static JComboBox<?> combo(Object panel, String field) {
		// Reads a private combo box field of a config panel, by name.
		return (JComboBox<?>) field(panel, field);
	}
}
