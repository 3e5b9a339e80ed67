/*
 * Checks the text profile format in a round trip against a simulated cube: a profile generated
 * from the cube's state is edited, parsed back into commands and executed, and the cube's raw
 * program arrays are then compared. The next switch point is checked both in auto mode, through
 * the private Calendar overload reached by reflection, and in temporary mode. Parse errors, and
 * the profile window's listing and activation on the Swing event thread, cover the rest. The
 * connection and cube come from SampleCube; each test that reads getLastState connects first.
 */
package org.teltezo.maxbuddy.profile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.teltezo.maxbuddy.Windows.await;
import static org.teltezo.maxbuddy.Windows.find;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomTemporaryMode;
import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.teltezo.maxbuddy.SampleCube;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.ui.MainWindowBuilder;
import org.teltezo.maxbuddy.ui.ProfileWindowBuilder;

/**
 * Week profiles against the cube stand-in with the sample house (Wohnzimmer on Thursdays: 21 until 22:00, then 17);
 * the profile window test needs a display.
 */
class ProfileUtilTest extends SampleCube {

	/**
	 * JUnit injects a fresh temporary directory for each test's profile files.
	 */
	@TempDir
	Path dir;

	@Test
	void editedProfileFromTheCubeActivatesItsProgram() throws Exception {
		connection.connect();
		// The copies are taken before any command runs, so the expected arrays differ from the
		// live ones only where the test sets them; rows are cloned so the copies share no row with
		// the cube.
		int[][] living = copy(cube.house().room(1).program), bedroom = copy(cube.house().room(2).program);
		List<String> profile = ProfileUtil.createNewProfile(connection.getLastState());
		int thursday = profile.indexOf("DayID=5"); // the first room's Thursday
		// The search starts at Thursday's line, so the "22:00=21.0" that gets replaced is that
		// day's entry and not one from an earlier day.
		profile.set(thursday + profile.subList(thursday, profile.size()).indexOf("22:00=21.0"), "20:00=21.0");
		File f = dir.resolve("profile.txt").toFile();
		// Every profile file in these tests is written in ISO-8859-1.
		FileUtils.writeLines(f, "ISO-8859-1", profile);

		List<ClientCommand> commands = ProfileUtil.processProfile(f);
		for (ClientCommand c : commands) {
			connection.execute(c);
		}

		// Parsing gives three commands, yet only room 1's program ends up different, as the
		// bedroom comparison shows.
		assertEquals(3, commands.size());
		// Each entry holds the doubled temperature above bit 9 and the end time in five-minute
		// steps below it: 42 << 9 = 21504, plus 20 * 60 / 5 = 240, gives 21744.
		living[5][3] = 42 << 9 | 20 * 60 / 5; // 21 °C until 20:00
		assertArrayEquals(living, cube.house().room(1).program);
		assertArrayEquals(bedroom, cube.house().room(2).program);
		// the program's own state follows at once, so the rooms' next switch points do too
		assertEquals(profile, ProfileUtil.createNewProfile(connection.getLastState()));
	}

	@Test
	void nextSwitchPointInAutoAndInTemporaryMode() throws Exception {
		// This picks the Thursday that falls two to eight days ahead, at 17:20, which lies inside
		// the slot that holds 21 °C until 22:00.
		LocalDateTime thursday = LocalDateTime.now().plusDays(1).with(TemporalAdjusters.next(DayOfWeek.THURSDAY))
				.withHour(17).withMinute(20).withSecond(0).withNano(0);
		// The simulated cube's clock is shifted so that it reports that Thursday as the current
		// time.
		cube.house().clockOffset = Duration.between(LocalDateTime.now(), thursday);
		connection.connect();
		Calendar at = Calendar.getInstance();
		at.setTime(date(thursday));
		// The Calendar overload is private, so it is fetched and made accessible; invoke gets null
		// because the method is static.
		Method fromTime = ProfileUtil.class.getDeclaredMethod("getNextSwitchPoint", IRoom.class, Calendar.class);
		fromTime.setAccessible(true);

		ProfileUtil.SwitchPoint auto = (ProfileUtil.SwitchPoint) fromTime.invoke(null, room(1), at);
		// From 17:20, the next switch is at 22:00, down to 17 °C.
		assertEquals(date(thursday.withHour(22).withMinute(0)), auto.start);
		assertEquals(17.0, auto.temp);

		Date until = date(thursday.withHour(22).withMinute(30));
		connection.execute(new SetRoomTemporaryMode(1, 23.0, until));
		// A temporary 23 °C until 22:30 outlasts the program's 22:00 switch, so the next switch
		// point becomes the end of the temporary mode, where the program's 17 °C takes over;
		// refresh brings the new mode into the last state.
		connection.refresh();
		ProfileUtil.SwitchPoint temporary = ProfileUtil.getNextSwitchPoint(room(1));
		assertEquals(until, temporary.start);
		assertEquals(17.0, temporary.temp);
	}

	@Test
	void misplacedDayOrTimeIsRefused() throws Exception {
		File f = dir.resolve("broken.txt").toFile();
		// RoomID comes after DayID here, so the day line has no room to belong to.
		FileUtils.writeLines(f, "ISO-8859-1", List.of("ProfileName=Kaputt", "DayID=1", "07:30=17.0", "RoomID=1"));
		assertEquals("Profil fehlerhaft: DayID gefunden ohne vorherige RoomID",
				assertThrows(IllegalArgumentException.class, () -> ProfileUtil.processProfile(f)).getMessage());

		// A time line follows RoomID directly, with no DayID in between.
		FileUtils.writeLines(f, "ISO-8859-1", List.of("RoomID=1", "07:30=17.0"));
		assertEquals("Profil fehlerhaft: Falsch platzierte Uhrzeitangabe",
				assertThrows(IllegalArgumentException.class, () -> ProfileUtil.processProfile(f)).getMessage());
	}

	@Test
	void profileWindowListsAProfileWithoutNameAndActivatesIt() throws Exception {
		connection.connect();
		// Both files go into the shared profile folder rather than the temp dir, which is why
		// finally deletes them.
		File named = new File(ProfileWindowBuilder.PROFILE_PATH, "named.txt");
		File nameless = new File(ProfileWindowBuilder.PROFILE_PATH, "nameless.txt");
		FileUtils.writeLines(named, "ISO-8859-1", List.of("ProfileName=Frühschicht"));
		// A generated profile with no ProfileName line, so the window has to show it under a
		// made-up name.
		FileUtils.writeLines(nameless, "ISO-8859-1", ProfileUtil.createNewProfile(connection.getLastState()));
		ProfileWindowBuilder builder = new ProfileWindowBuilder(new MainWindowBuilder(connection));
		// A one-element array lets the event-thread lambda pass the frame back to this thread.
		JFrame[] frame = new JFrame[1];
		try {
			EventQueue.invokeAndWait(() -> frame[0] = builder.buildFrame());
			JList<?> list = find(frame[0], JList.class, l -> true);
			ListModel<?> model = list.getModel();
			// The list model holds the File objects themselves, with the named file before the
			// nameless one.
			assertEquals(List.of(named, nameless), List.of(model.getElementAt(0), model.getElementAt(1)));
			EventQueue.invokeAndWait(() -> {
				((ListCellRenderer<Object>) list.getCellRenderer()).getListCellRendererComponent(list, nameless, 1, false, false);
				assertSame(model, list.getModel(), "a known file is not read again");
				list.setSelectedIndex(1);
			});

			// invokeLater is used here, not invokeAndWait, because the click opens a modal confirm
			// dialog, and waiting on the click would block the test.
			EventQueue.invokeLater(find(frame[0], JButton.class, b -> b.getText().equals("Aktivieren"))::doClick);
			JOptionPane confirm = await(JOptionPane.class, p -> true);
			EventQueue.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
			// Once confirmed, the profile window is no longer displayable.
			EventQueue.invokeAndWait(() -> assertFalse(frame[0].isDisplayable()));
			// The stored active profile is the generated name followed by the file name in
			// brackets.
			assertEquals("Unbenanntes Profil [nameless.txt]", Settings.get("active.profile", null));
		} finally {
			named.delete();
			nameless.delete();
			// frame stays null if building it failed.
			if (frame[0] != null)
				EventQueue.invokeAndWait(frame[0]::dispose);
		}
	}

	private static int[][] copy(int[][] program) {
		// Clones each row, so the result shares no inner array with the cube's program.
		return Arrays.stream(program).map(int[]::clone).toArray(int[][]::new);
	}

	private static Date date(LocalDateTime t) {
		// Converts through the system time zone, the same zone Calendar.getInstance uses in the
		// switch-point test.
		return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
	}
}
