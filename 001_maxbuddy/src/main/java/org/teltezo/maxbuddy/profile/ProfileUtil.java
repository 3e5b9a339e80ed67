package org.teltezo.maxbuddy.profile;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomWeekTemperatureProfile;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.DayTemperatureProfile;
import de.eq3.max.al.core.cubestate.IDayTemperatureProfile;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.ITemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.IWeekTemperatureProfile;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.Temperature;
import de.eq3.max.al.core.cubestate.TemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.WeekTemperatureProfile;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Utils;

/**
 * Helper class with basic helper methods to read / generate profile descriptions
 */
public class ProfileUtil {
	public static final Log log = LogFactory.getLog(ProfileUtil.class);
	
	/**
	 * Generates a profile file from an existing cube state.
	 * The profile file can be used to synchronize room timetables between cubes.
	 * @param state The state to export
	 * @return A list of strings containing the profile file.
	 */
	public static List<String> createNewProfile(IMaxCubeState state) {
		// Output format, per room: a header, RoomID=, then for each day DayID= followed by
		// "stoptime=temperature" lines. processProfile reads the same format back.
		List<String> lines = new LinkedList<String>();

		for (IRoom room : state.getRooms()) {
			lines.add("");
			lines.add("#####################################");
			lines.add("# Profil für Raum "+room.getName());
			lines.add("RoomID="+room.getId());
			lines.add("#####################################");
			
			IWeekTemperatureProfile profile = room.getWeekTemperatureProfile();
			List<IDayTemperatureProfile> profiles = profile.getDayTemperatureProfiles();
			
			// Days are ordered in place by their numeric DayOfWeek value.
			Collections.sort(profiles, new Comparator<IDayTemperatureProfile>() {
				@Override
				public int compare(IDayTemperatureProfile o1, IDayTemperatureProfile o2) {
					return Integer.valueOf(o1.getDayOfWeek().getValue()).compareTo(o2.getDayOfWeek().getValue());
				}
			});
			
			for (IDayTemperatureProfile day : profile.getDayTemperatureProfiles()) {
				lines.add("");
				lines.add("# Wochentag: "+day.getDayOfWeek().getCalendar().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.GERMAN));
				lines.add("DayID="+day.getDayOfWeek().getValue());
				for (ITemperatureProfileSwitchPoint sp : day.getSwitchPoints()) {
					// Each line holds the stop time of a period, formatted with the default
					// locale's SHORT time format. processProfile parses with the same format, so a
					// file round-trips only between locales that share it.
					lines.add(DateFormat.getTimeInstance(DateFormat.SHORT).format(sp.getStop().getTime())+"="+sp.getTemperature().getValue());
				}
			}
		}
		
		return lines;
	}
	
	/**
	 * Loads a stored profile file and creates commands to program the state.
	 * @param f The profile to import
	 * @return A list of commands which need to be executed to synchronize rooms.
	 * @throws Exception Whenever a severe error occurs. Invalid formatted profiles
	 * will cause exceptions obviously.
	 */
	public static List<ClientCommand> processProfile(File f) throws Exception {
		// The file is read as ISO-8859-1, so umlauts must be stored in that encoding.
		List<String> contents = FileUtils.readLines(f, "ISO-8859-1");
		
		List<ClientCommand> cmds = new LinkedList<ClientCommand>();
		List<IDayTemperatureProfile> profiles = null;
		List<ITemperatureProfileSwitchPoint> switchpoints = null;
		log.debug("Start parsing profile...");
		
		// Lines depend on order: RoomID starts a new command, DayID adds a day to the latest room,
		// and any other line adds a switch point to the latest day. Out-of-order lines throw
		// IllegalArgumentException.
		for (String line : contents) {
			line = line.trim();
			if (line.startsWith("#")) continue;
			if (line.length() == 0) continue;
			
			log.debug("Parse: "+line);
			
			if (line.startsWith("ProfileName=")) { 
				// TODO use for something?
				
			} else if (line.startsWith("RoomID=")) { // new week profile command
				WeekTemperatureProfile profile;
				profile = new WeekTemperatureProfile();
				profile.setDayTemperatureProfiles(profiles = new LinkedList<IDayTemperatureProfile>());
				
				// a time line needs a day of this room first
				switchpoints = null;
				SetRoomWeekTemperatureProfile command;
				cmds.add(command = new SetRoomWeekTemperatureProfile());
				
				command.setRoomId(Integer.parseInt(line.substring(line.indexOf('=') + 1)));
				command.setWeekTemperatureProfile(profile);
			} else if (line.startsWith("DayID=")) { // new day of week profile
				if (profiles == null)
					throw new IllegalArgumentException("Profil fehlerhaft: DayID gefunden ohne vorherige RoomID");
				
				DayTemperatureProfile currentDay;
				profiles.add(currentDay = new DayTemperatureProfile(DayOfWeek.fromValue(Integer.parseInt(line.substring(line.indexOf('=') + 1)))));
				currentDay.setSwitchPoints(switchpoints = new LinkedList<ITemperatureProfileSwitchPoint>());
			} else { // switch point for current day
				if (switchpoints == null)
					throw new IllegalArgumentException("Profil fehlerhaft: Falsch platzierte Uhrzeitangabe");
				
				// A line without '=' makes indexOf return -1, and substring then throws.
				String time = line.substring(0, line.indexOf('='));
				String temp = line.substring(line.indexOf('=') + 1);
				
				Calendar cal = Calendar.getInstance();
				// Only the time of day comes from the file. The date part is whatever the parser
				// defaults to.
				cal.setTime(DateFormat.getTimeInstance(DateFormat.SHORT).parse(time));
				
				TemperatureProfileSwitchPoint switchPoint;
				switchPoint = new TemperatureProfileSwitchPoint();
				switchPoint.setStop(cal);
				switchPoint.setTemperature(new Temperature(Double.parseDouble(temp)));
				switchpoints.add(switchPoint);
			}
		}
		
		return cmds;
	}
	
	/**
	 * Returns the next switch point for a room.
	 * @param room The room to read
	 * @return In auto mode the next switch point whose temperature differs from
	 * the room's current set point (or null if none is found); in temporary mode
	 * the profile temperature at the end of the temporary period.
	 */
	public static SwitchPoint getNextSwitchPoint(IRoom room) {
		// Any control mode other than Auto or Temporary throws.
		if (room.getControlMode() == RoomControlMode.Auto)
			return getNextSwitchPoint(room, Calendar.getInstance());
		else if (room.getControlMode() == RoomControlMode.Temporary) 
			return getNextTemperatureAfterTemporary(room);
		else throw new IllegalArgumentException("Invalid room control mode: "+room.getControlMode());
	}
	
	/**
	 * Converts all switch points of a room into points marking when each
	 * temperature starts, instead of when it stops. Neighbouring switch points
	 * with the same temperature are merged.
	 * @param room The room to convert.
	 * @return A list with switch points.
	 */
	private static List<ProfileSwitchPoint> convertSwitchPoints(IRoom room) {
		LinkedList<ProfileSwitchPoint> convertedSwitchPoints = new LinkedList<ProfileSwitchPoint>();
		LinkedList<ITemperatureProfileSwitchPoint> switchPoints = new LinkedList<ITemperatureProfileSwitchPoint>();

		List<IDayTemperatureProfile> profiles = room.getWeekTemperatureProfile().getDayTemperatureProfiles();
		for (IDayTemperatureProfile profile : profiles) {
			for (ITemperatureProfileSwitchPoint sp : profile.getSwitchPointsNormalized()) {
				ITemperatureProfileSwitchPoint clone = cloneSP(sp);
				// Puts the clone on its profile's weekday so points can be compared with real week
				// times.
				clone.getStop().set(Calendar.DAY_OF_WEEK, profile.getDayOfWeek().getCalendar().get(Calendar.DAY_OF_WEEK));
				
				// A 00:00 stop ends the day, so it moves to the next day's midnight, e.g. Monday
				// 00:00 becomes Tuesday 00:00.
				if (clone.getStop().get(Calendar.HOUR_OF_DAY) == 0 && clone.getStop().get(Calendar.MINUTE) == 0)
					clone.getStop().add(Calendar.DATE, 1);
					
				switchPoints.add(clone);
			}			
		}
		
		// When neighbours share a temperature, the earlier one is dropped so the later stop ends
		// the combined period. After each removal the scan starts again at the first pair.
		for (int i = 0; i < switchPoints.size() - 1; i++) {
			ITemperatureProfileSwitchPoint p1 = switchPoints.get(i);
			ITemperatureProfileSwitchPoint p2 = switchPoints.get(i + 1);
			
			if (p1.getTemperature().getValue() == p2.getTemperature().getValue()) {
				switchPoints.remove(i); 
				i = -1;
			}
		}
		
		// A temperature starts where the previous point stops, and the first point wraps to the
		// last one because the week is cyclic. Example: stops 06:00→17° and 22:00→21° mean 21°
		// starts at 06:00.
		for (int i = 0; i < switchPoints.size(); i++) {
			ITemperatureProfileSwitchPoint newTemperature = switchPoints.get(i);
			ITemperatureProfileSwitchPoint startTime; 
			
			if (i == 0) startTime = switchPoints.getLast();
			else startTime = switchPoints.get(i - 1);
			
			// The calendar starts from the current time, and only day, hour and minute are
			// overwritten.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_WEEK, startTime.getStop().get(Calendar.DAY_OF_WEEK));
			c.set(Calendar.HOUR_OF_DAY, startTime.getStop().get(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, startTime.getStop().get(Calendar.MINUTE));
			convertedSwitchPoints.add(new ProfileSwitchPoint(c, newTemperature.getTemperature().getValue()));
		}
		
		return convertedSwitchPoints;
	}
	
	/**
	 * Returns a suggested switch point for a room.
	 * @param room The room to check.
	 * @param time The time when the range starts
	 * @return Switch point for temperature change
	 */
	private static SwitchPoint getNextSwitchPoint(IRoom room, Calendar time) {
		List<ProfileSwitchPoint> switchPoints = convertSwitchPoints(room);
		Calendar calTime = Calendar.getInstance();
		calTime.setTime(time.getTime());
		
		// Rounds up to a 5-minute boundary, e.g. 10:07 becomes 10:10. Only switch points on such
		// boundaries can ever match.
		while (calTime.get(Calendar.MINUTE) % 5 != 0) { // round to 5 minutes
			calTime.add(Calendar.MINUTE, 1);
		}
		
		// 2304 steps of 5 minutes come to 11520 minutes, or 8 days, so one full week plus a day is
		// scanned.
		for (int i = 0; i < 2304; i++) {
			for (ProfileSwitchPoint psp : switchPoints) {
				if (psp.getDay() == calTime.get(Calendar.DAY_OF_WEEK) &&
					psp.getHour() == calTime.get(Calendar.HOUR_OF_DAY) && 
					psp.getMinute() == calTime.get(Calendar.MINUTE)) {
					
					// Only a point that changes the current set point counts, compared exactly as
					// doubles. Null is returned if none is found within 8 days.
					if (psp.getTemperature() != room.getSetPointTemperature())
						return new SwitchPoint(calTime.getTime(), psp.getTemperature());
				}
			}
			
			calTime.add(Calendar.MINUTE, 5);
		}
		
		return null;
	}
	
	/**
	 * Returns the switch point at the end of a temporary mode, carrying the
	 * profile temperature valid at that time.
	 */
	private static SwitchPoint getNextTemperatureAfterTemporary(IRoom room) {
		Calendar stopCal = Calendar.getInstance();
		IWeekTemperatureProfile profile = room.getWeekTemperatureProfile();
		
		Date stop = room.getTemporaryModeStopDate();
		stopCal.setTime(stop);
		DayOfWeek stopDayOfWeek = Utils.getSafeDay(stopCal);
		
		IDayTemperatureProfile stopDayProfile = profile.getDayTemperatureProfile(stopDayOfWeek);
		// The switch point is looked up by hour only, so the minutes of the stop time are ignored.
		ITemperatureProfileSwitchPoint sp = stopDayProfile.switchPointAt(stopCal.get(Calendar.HOUR_OF_DAY));
		return new SwitchPoint(stop, sp.getTemperature().getValue());
	}
	
	/**
	 * Deep-copies the stop calendar and the temperature, so convertSwitchPoints can change day and
	 * date without touching the room's profile.
	 */
	private static ITemperatureProfileSwitchPoint cloneSP(ITemperatureProfileSwitchPoint originalSP) {
		ITemperatureProfileSwitchPoint sp = new TemperatureProfileSwitchPoint();
		
		Calendar c = Calendar.getInstance();
		c.setTime(originalSP.getStop().getTime());
		sp.setStop(c);
		
		Temperature t = new Temperature();
		t.setValue(originalSP.getTemperature().getValue());
		sp.setTemperature(t);
		
		return sp;
	}
	
	private static ITemperatureProfileSwitchPoint fixedSwitchPointAt(IDayTemperatureProfile profile, Calendar now) {
		LinkedList<ITemperatureProfileSwitchPoint> spList = new LinkedList<ITemperatureProfileSwitchPoint>(profile.getSwitchPointsNormalized());
		
		for (int i = 0; i < spList.size() - 1; i++) {
			ITemperatureProfileSwitchPoint p1 = spList.get(i);
			ITemperatureProfileSwitchPoint p2 = spList.get(i + 1);
			
			if (p1.getTemperature().getValue() == p2.getTemperature().getValue()) {
				spList.remove(i); 
				i = 0;
			}
		}
		
		for (ITemperatureProfileSwitchPoint p : spList) {
			Calendar stop = p.getStop();
			if (stop.get(Calendar.HOUR_OF_DAY) > now.get(Calendar.HOUR_OF_DAY) || 
				(stop.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY) && stop.get(Calendar.MINUTE) > now.get(Calendar.MINUTE))) {
				return p;
			}
		}
		
		return spList.getLast();
	}
	
	/**
	 * Time from which the temperature applies, paired with that temperature.
	 */
	public static class SwitchPoint {
		public final Date start;
		public final double temp;
		
		public SwitchPoint(Date start, double temp) {
			this.start = start;
			this.temp = temp;
		}
		
		public String toString() {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start)+" -> "+temp;
		}
	}
}
