/*
 * Collects static helpers used across the application. They cover German display texts for room
 * commands, temperature formatting, and lookups of rooms, devices and a room's temperature source.
 * They also cover a short sleep, Windows autostart registration and reversible encryption of
 * stored passwords. Room and device names are resolved by scanning the rooms of a given cube
 * state. A room's temperature source comes from the sensor assigned in Settings first, then from
 * the room's own thermostats. encodePW and decodePW run the same cipher setup in pwCodec in
 * opposite directions, so text from one is read back by the other.
 */
package org.teltezo.maxbuddy;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import de.eq3.max.al.core.command.AbstractRoomWithTemperatureClientCommand;
import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomAutoMode;
import de.eq3.max.al.core.command.SetRoomAutoModeWithTemperature;
import de.eq3.max.al.core.command.SetRoomComfortTemperature;
import de.eq3.max.al.core.command.SetRoomConfigBoost;
import de.eq3.max.al.core.command.SetRoomConfigDecalcification;
import de.eq3.max.al.core.command.SetRoomConfigValveOffset;
import de.eq3.max.al.core.command.SetRoomEcoTemperature;
import de.eq3.max.al.core.command.SetRoomMaximumTemperature;
import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.command.SetRoomTemperatureOffset;
import de.eq3.max.al.core.command.SetRoomTemporaryMode;
import de.eq3.max.al.core.command.SetRoomWeekTemperatureProfile;
import de.eq3.max.al.core.command.SetRoomWindowOpenTemperature;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.connection.AdvancedHeatingDeviceState;
import org.teltezo.maxbuddy.connection.AdvancedWallThermostatDeviceState;
import org.teltezo.maxbuddy.measurements.AbstractMeasurementProvider;
import org.teltezo.maxbuddy.measurements.HeatingThermostatsMeasurement;
import org.teltezo.maxbuddy.measurements.MeasurementProviders;
import org.teltezo.maxbuddy.measurements.TemperatureMeasurement;
import org.teltezo.maxbuddy.measurements.WallThermostatMeasurement;

public class Utils {
	public static final Log log = LogFactory.getLog(Utils.class);
	
	public static final int VIRTUAL_BASE_ID = 10000;
	
	/**
	 * F prints no decimal places and TF exactly one, using the default locale's separator, so TF
	 * turns 21 into 21.0.
	 */
	public static final DecimalFormat F = new DecimalFormat("0");
	public static final DecimalFormat TF = new DecimalFormat("0.0");
	/**
	 * Maps Calendar's day-of-week constants onto the cube's DayOfWeek values; any other value
	 * throws IllegalArgumentException carrying the calendar's text.
	 */
	public static DayOfWeek getSafeDay(Calendar c) {
		switch(c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: return DayOfWeek.Sunday;
		case Calendar.MONDAY:return DayOfWeek.Monday;
		case Calendar.TUESDAY:return DayOfWeek.Tuesday;
		case Calendar.WEDNESDAY:return DayOfWeek.Wednesday;
		case Calendar.THURSDAY:return DayOfWeek.Thursday;
		case Calendar.FRIDAY:return DayOfWeek.Friday;
		case Calendar.SATURDAY:return DayOfWeek.Saturday;
		default:throw new IllegalArgumentException(c.toString());
		}
	}
	
	/**
	 * Builds a one-line German description as room name, colon and action, testing the known
	 * command types in order so the first matching type decides the text. Other types are shown by
	 * their simple class name. The offset and valve commands also name the device of their first
	 * radio address.
	 */
	public static String toString(ClientCommand c, IMaxCubeState s) {
		if(c instanceof SetRoomAutoMode)
			return toRoomName(((SetRoomAutoMode)c).getRoomId(),s)+": Aktiviere Automatik";
		if(c instanceof SetRoomPermanentMode)
			return toRoomName(((SetRoomPermanentMode)c).getRoomId(),s)+": Setze Ziel-Temperatur auf "+toNiceTemp((SetRoomPermanentMode)c);
		if(c instanceof SetRoomTemporaryMode)
			return toRoomName(((SetRoomTemporaryMode)c).getRoomId(),s)+": Setze Ziel-Temperatur auf "+toNiceTemp((SetRoomTemporaryMode)c)+" bis "+DateFormat.getTimeInstance(DateFormat.SHORT).format(((SetRoomTemporaryMode)c).getDate());
		if(c instanceof SetRoomAutoModeWithTemperature)
			return toRoomName(((SetRoomAutoModeWithTemperature)c).getRoomId(),s)+": Setze Ziel-Temperatur auf "+toNiceTemp((SetRoomAutoModeWithTemperature)c)+" (Automatik)";
		if(c instanceof SetRoomComfortTemperature)
			return toRoomName(((SetRoomComfortTemperature)c).getRoomId(),s)+": Setze Komfort-Temperatur auf "+toNiceTemp((SetRoomComfortTemperature)c);
		if(c instanceof SetRoomEcoTemperature)
			return toRoomName(((SetRoomEcoTemperature)c).getRoomId(),s)+": Setze Eco-Temperatur auf "+toNiceTemp((SetRoomEcoTemperature)c);
		if(c instanceof SetRoomMaximumTemperature)
			return toRoomName(((SetRoomMaximumTemperature)c).getRoomId(),s)+": Setze Max-Temperatur auf "+toNiceTemp((SetRoomMaximumTemperature)c);
		if(c instanceof SetRoomWindowOpenTemperature)
			return toRoomName(((SetRoomWindowOpenTemperature)c).getRoomId(),s)+": Setze Fenster-Offen-Temperatur auf "+toNiceTemp((SetRoomWindowOpenTemperature)c);
		if(c instanceof SetRoomConfigDecalcification)
			return toRoomName(((SetRoomConfigDecalcification)c).getRoomId(),s)+": \u00c4ndere Kalkschutz";
		if(c instanceof SetRoomConfigBoost)
			return toRoomName(((SetRoomConfigBoost)c).getRoomId(),s)+": \u00c4ndere Boost-Einstellungen";
		if(c instanceof SetRoomTemperatureOffset)
			return toRoomName(((SetRoomTemperatureOffset)c).getRoomId(),s)+", "+toDeviceName(((SetRoomTemperatureOffset)c).getDeviceRadioAddresses().get(0),((SetRoomTemperatureOffset)c).getRoomId(),s)+": \u00c4ndere Temperaturoffset auf "+TF.format(((SetRoomTemperatureOffset)c).getOffset())+"\u00b0C";
		if(c instanceof SetRoomConfigValveOffset)
			return toRoomName(((SetRoomConfigValveOffset)c).getRoomId(),s)+", "+toDeviceName(((SetRoomConfigValveOffset)c).getDeviceRadioAddresses().get(0),((SetRoomConfigValveOffset)c).getRoomId(),s)+": \u00c4ndere Min/Max Ventilstellung auf "+((SetRoomConfigValveOffset)c).getValveOffset()+"/"+((SetRoomConfigValveOffset)c).getValveMax();
		if(c instanceof SetRoomWeekTemperatureProfile)
			return toRoomName(((SetRoomWeekTemperatureProfile)c).getRoomId(),s)+": \u00c4ndere Wochenprofil";
		return c.getClass().getSimpleName();
	}
	
	/**
	 * Returns the name of the device with the given radio address inside the room with the given
	 * id; if no room or no device matches, the fixed text UNKNOWN_ROOM is returned.
	 */
	private static String toDeviceName(int radio,int roomID, IMaxCubeState s) {
		for(IRoom r : s.getRooms()) {
			if(r.getId() == roomID) {
				for(IDevice d : r.getDevices()) {
					if(d.getRadioAddress() == radio)
						return d.getName();
				}
			}
		}
		return "UNKNOWN_ROOM";
	}

	public static String toNiceTemp(AbstractRoomWithTemperatureClientCommand c) {
		return toNiceTemp(c.getTemperature());
	}
	
	/**
	 * Values above 30 print as EIN and below 5 as AUS instead of a number; the bounds themselves
	 * stay numeric, so 30 gives 30.0°C, 30.5 gives EIN and 4.5 gives AUS.
	 */
	public static String toNiceTemp(double t) {
		if(t > 30) return "EIN";
		if(t < 5) return "AUS";
		return TF.format(t)+"\u00b0C";
	}
	
	/**
	 * Returns the name of the first room with a matching id, or UNKNOWN_ROOM.
	 */
	private static String toRoomName(int id, IMaxCubeState s) {
		for(IRoom r : s.getRooms()) {
			if(r.getId() == id)
				return r.getName();
		}
		return "UNKNOWN_ROOM";
	}

	/**
	 * The sensor assigned in Settings wins. Otherwise the first device whose state is a wall
	 * thermostat is returned alone as soon as it is seen. If there is none, all heating thermostat
	 * states of the room are combined into one measurement, and a room with neither yields null.
	 */
	public static TemperatureMeasurement getTemperatureSensorForRoom(IRoom room) {
		TemperatureMeasurement sensor = getTempSensorForRoom(room.getId());
		if(sensor == null){
			final List<AdvancedHeatingDeviceState> thermostatStates = new LinkedList<AdvancedHeatingDeviceState>();
			for(IDevice d : room.getDevices()) {
				if(d.getState() instanceof AdvancedWallThermostatDeviceState)//Assign first Wall Thermostat
					return new WallThermostatMeasurement((AdvancedWallThermostatDeviceState)d.getState());
				if(d.getState() instanceof AdvancedHeatingDeviceState)
					thermostatStates.add((AdvancedHeatingDeviceState)d.getState());
			}
			if(!thermostatStates.isEmpty()){
				return HeatingThermostatsMeasurement.createSensor(thermostatStates);
			}
		}		
		return sensor;
	}
	
	/**
	 * Reads the sensor id stored under the prefix plus the room id and searches each active
	 * provider's sensors in order, returning the first with an equal id; null means no assignment,
	 * or an assigned sensor that no active provider offers now.
	 */
	public static TemperatureMeasurement getTempSensorForRoom(int id) {
		String assignedSensor = Settings.get(Settings.ROOM_ASSIGNED_SENSOR+id, null);
		if(assignedSensor != null){
			for(AbstractMeasurementProvider provider : MeasurementProviders.getActiveMeasurementProviders()){
				for(TemperatureMeasurement s : provider.getSensors()){
					if(assignedSensor.equals(s.getSensorID()))
						return s;
				}
			}
		}
		return null;
	}

	public static double parseDouble(String d) {
		return Double.parseDouble(d);
	}

	/**
	 * Converts seconds to milliseconds by truncation, so 1.5 sleeps 1500 ms and 0.0005 sleeps 0
	 * ms; a negative value makes Thread.sleep throw, and an interrupt ends the sleep early without
	 * being rethrown.
	 */
	public static void sleep(double seconds) {
		try {
			Thread.sleep((long) (seconds*1000));
		} catch (InterruptedException e) {}
	}

	/**
	 * A negative id gets the fixed label Haus without consulting the state; an id not found in the
	 * state gives UNKNOWN.
	 */
	public static String getRoomName(int roomID, IMaxCubeState lastState) {
		if(roomID < 0)
			return "Haus";
		IRoom r = getRoom(roomID,lastState);
		if(r != null)
			return r.getName();
		return "UNKNOWN";
	}

	/**
	 * Linear scan of the state's rooms; returns the first room with the id, or null.
	 */
	public static IRoom getRoom(int roomID, IMaxCubeState lastState) {
		for(IRoom r : lastState.getRooms())
			if(r.getId() == roomID)
				return r;
		return null;
	}

	/**
	 * Makes the Windows autostart entry match LAUNCH_AUTOSTART: an existing MAXBuddy value under
	 * the current user's Run key is kept when wanted and deleted otherwise, and a missing one is
	 * created only when wanted. Registry errors propagate to the caller.
	 */
	public static void checkAutostartSetting() throws Exception{
		final boolean shouldStart = Settings.getBoolean(Settings.LAUNCH_AUTOSTART, false);
		if(Platform.isWindows()) {
			if(Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "MAXBuddy")) {
				if(shouldStart)
					return;//nothing to do
				Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "MAXBuddy");
				return;
			}
			else{
				if(!shouldStart)
					return;//nothing to do
				// The executable is resolved against the working directory, and a missing file
				// throws before the registry is touched; the stored path is quoted so spaces in it
				// survive when Windows runs it.
				final File target = new File(".","MAX!Buddy.exe");
				if(!target.isFile())
					throw new FileNotFoundException("File "+target.getAbsolutePath()+" not found");
				Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", "MAXBuddy", "\""+target.getCanonicalPath()+"\"");
			}
		}
		else{
			// No entry is created here, and the setting is forced off in memory only; it reaches
			// disk with the next Settings.flush.
			Settings.putBoolean(Settings.LAUNCH_AUTOSTART, false);
			//linux nachgucken
		}
	}
	
	/**
	 * Encrypts the UTF-8 bytes and Base64-encodes them, dropping any CR or LF the encoder may
	 * insert so the result fits on one settings line.
	 */
	public static String encodePW(String pass) throws Exception {
		return Base64.encodeBase64String(pwCodec(pass.getBytes("UTF-8"),Cipher.ENCRYPT_MODE)).replace("\r", "").replace("\n", "");
	}
	
	/**
	 * Reverses encodePW: Base64 decoding, then decryption, then UTF-8 decoding; cipher exceptions
	 * pass to the caller.
	 */
	public static String decodePW(String pass) throws Exception {
		return new String(pwCodec(Base64.decodeBase64(pass),Cipher.DECRYPT_MODE),"UTF-8");
	}
	
	/**
	 * Runs PBEWithMD5AndDES in the given Cipher mode with a key derived from a passphrase built in
	 * code. The passphrase depends only on fixed seeds, so every call, in this or a later run,
	 * derives the same key. That is what lets decodePW read values encodePW wrote earlier.
	 */
	public static byte[] pwCodec(byte[] data, int mode) throws Exception{
	    // Create the key

	    byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 }; // placeholder salt
	    int count = 20;
	    PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);

	    String p = "P";
	    // Each Random is seeded with 8 times the loop index, so its first nextInt, and thus every
	    // appended piece of the passphrase, is the same on every run.
	    for (int i = 0; i<10; i++) {
	    	p+=	new Random(8 * i).nextInt();
	    }

	    PBEKeySpec pbeKeySpec = new PBEKeySpec(p.toCharArray());
	    SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
	    SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
	    
	    // Create the cipher
	    
	    Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
	    
	    // Initialize the cipher for encryption
	    // (mode = "ENCRYPT/DECRYPT")

	    pbeCipher.init(mode, pbeKey, pbeParamSpec);

	    return pbeCipher.doFinal(	data	);
	}
}
