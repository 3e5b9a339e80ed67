/*
 * Keeps the application's key-value settings in one static Properties store that lives as long as
 * the class is loaded. When the class is first used, the store is loaded from the settings file
 * under the launcher's data path. If that file does not exist yet, the store is filled from the
 * Java Preferences node of this package instead. Typed getters and putters convert values to and
 * from strings and change only memory; nothing reaches disk until flush writes the whole store
 * back to the file. upgradeSettings moves keys from the older layout, records the current layout
 * version and flushes.
 */
package org.teltezo.maxbuddy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.launcher.Launcher;

public class Settings
{
	public static final Log log = LogFactory.getLog(Settings.class);
	
	public static final String SETTINGS_VERSION = "settings.version";
	public static final String EXPORT_ENABLE = "export.enable";
	public static final String EXPORT_ENABLE_LAUNCH = "export.launch.enable";
	public static final String EXPORT_FILE = "export.file";
	public static final String EXPORT_FILE_LAUNCH = "export.launch.file";
	public static final String EXPORT_INTERVAL = "export.interval";
	public static final String EXPORT_PUSH_ENABLED = "export.push.enabled";
	public static final String EXPORT_PUSH_URL = "export.push.url";
	public static final String EXPORT_PUSH_INTERVAL = "export.push.interval";
	public static final String EXPORT_EMAIL_ENABLED = "export.mail.enable";
	public static final String EXPORT_PUMPROOM_ENABLED = "export.pumproom.enable";
	public static final String EXPORT_PUMPROOM_ROOM = "export.pumproom.roomid";
	public static final String EXPORT_PUMPROOM_VALVE_START = "export.pumproom.valveStart";
	public static final String EXPORT_PUMPROOM_VALVE_OFF = "export.pumproom.valveOff";
	public static final String EXPORT_PUMPROOM_VALVE_ON = "export.pumproom.valveOn";
	
	public static final String EXPORT_ETHRLY_ENABLED = "export.ethrly.enable";
	public static final String EXPORT_ETHRLY_ADDRESS = "export.ethrly.address";
	public static final String EXPORT_ETHRLY_USERNAME = "export.ethrly.username";
	public static final String EXPORT_ETHRLY_PASSWORD = "export.ethrly.password";
	
	public static final String EXPORT_ETHRLY_RELAIS_1 = "export.ethrly.relais1";
	public static final String EXPORT_ETHRLY_RELAIS_1_START = "export.ethrly.relais1.start";
	public static final String EXPORT_ETHRLY_RELAIS_1_STOP = "export.ethrly.relais1.stop";
	
	public static final String EXPORT_ETHRLY_RELAIS_2 = "export.ethrly.relais2";
	public static final String EXPORT_ETHRLY_RELAIS_2_START = "export.ethrly.relais2.start";
	public static final String EXPORT_ETHRLY_RELAIS_2_STOP = "export.ethrly.relais2.stop";
	
	public static final String CONNECT_IP = "connect.lastip";
	public static final String CONNECT_PORT = "connect.lastport";
	public static final String CONNECT_AUTOCONNECT = "connect.auto";
	
	public static final String CONNECTION_DISCONNECT = "connection.disconnect";
	public static final String CONNECTION_RECONNECT = "connection.reconnect";
	public static final String CONNECTION_REFRESH = "connection.refresh";
	public static final String IPWE1_ENABLED = "ipwe1.enabled";
	public static final String IPWE1_URL = "ipwe1.url";
	public static final String IPWE1_REQUIRES_PASSWORD = "ipwe1.authenable";
	public static final String IPWE1_USERNAME = "ipwe1.username";
	public static final String IPWE1_PASSWORD = "ipwe1.password";
	public static final String IPWE1_INTERVAL = "ipwe1.interval";
	
	public static final String WUT_ENABLED = "wut.enabled";
	public static final String WUT_HOST = "wut.host";
	public static final String WUT_INTERVAL = "wut.interval";
	
	public static final String TFA_ENABLED = "tfa.enabled";
	public static final String TFA_FILE = "tfa.file";
	
	public static final String DWD_ENABLED = "dwd.enabled";
	public static final String DWD_USERNAME = "dwd.username";
	public static final String DWD_PASSWORD = "dwd.password";
	
	public static final String YAHOO_ENABLED = "yahoo.enabled";
	public static final String YAHOO_CITY_ID = "yahoo.cityid";

	public static final String DEMOTEMP_ENABLED = "demotemp.enabled";
	
	/**
	 * Prefix completed with a room id: room 3 is stored under sensor.room.3 and holds the sensor
	 * id that Utils.getTempSensorForRoom matches against the active providers.
	 */
	public static final String ROOM_ASSIGNED_SENSOR = "sensor.room.";
	
	public static final String UPDATE_LAST_NOTIFICATION = "update.notification";

	public static final String AUTOCONNECT_ENABLED = "autoconnect.enabled";
	public static final String AUTOCONNECT_HOST = "autoconnect.host";
	public static final String AUTOCONNECT_PORT = "autoconnect.port";
	
	public static final String HONOR_OFFSET = "honor.offset";
	
	public static final String THREE_COL_LAYOUT = "three.col.layout";
	
	public static final String VIRTUAL_ROOMS_COUNT = "virtual.rooms";
	public static final String VIRTUAL_ROOM_NAME = "virtual.room.name.";
	
	public static final String LAUNCH_MINIMIZED = "launch.minimized";
	
	public static final String LAUNCH_AUTOSTART = "launch.autostart";
	public static final String DISPLAY_PROFILE_IN_TITLE = "title.display.profile";
	public static final String BACKGROUND_NOTIFICATION = "background.notification";
	public static final String CLOSE_TO_TRAY = "background.active"; 
	
	public static final String ACTIVE_PROFILE = "active.profile";
	
	public static final String PROXIMITY_SENSOR = "proximity.sensor";
	public static final String PROXIMITY_TIMEOUT = "proximity.timeout";
	public static final String PROXIMITY_FRITZ_IP = "proximity.fritz.ip";
	public static final String PROXIMITY_FRITZ_PASS = "proximity.fritz.password";
	
	public static final String SUBSEQUENT_PROFILE_EDITOR_LAUNCH = "profile.editor.opened";
	
	public static final String WINDOW_OPEN_WARNING_DISPLAYED = "window.temperature.warning";
	
	public static final String SCRIPT_ENABLED_PREFIX = "script.enabled.";
	
	/**
	 * The static loader and flush share this file, and whether it exists decides between loading
	 * it and importing from Preferences.
	 */
	private static final File SETTINGS_FILE = new File(Launcher.DATA_PATH,"settings");
	/**
	 * Single in-memory store behind every accessor; values are held as strings and the typed
	 * getters parse them again on each read.
	 */
	private static final Properties store = new Properties();
	static {
		// A missing file means nothing was ever flushed, so old values are pulled from
		// Preferences; they stay in memory only until the next flush writes them into the file.
		if (!SETTINGS_FILE.isFile()){
			importSettings();
		}
		else {
			FileInputStream fis = null;
			try{
				store.load(fis = FileUtils.openInputStream(SETTINGS_FILE));
			}
			catch(Exception ex){
				// A read failure is only logged, so the class still initializes and callers fall
				// back to their defaults for keys the store does not hold.
				log.error("Error loading preferences!",ex);
			}
			finally{
				// closeQuietly accepts null, so this is harmless when opening the file failed
				// before fis was assigned.
				IOUtils.closeQuietly(fis);
			}
		}
	}

	/**
	 * Copies every key of this package's user Preferences node into the store as a string,
	 * skipping keys whose value reads back as null; a BackingStoreException stops the copy and is
	 * logged, and keys copied so far stay in place.
	 */
	private static void importSettings() {
		log.info("Settings#importSettings()");
		final Preferences p = Preferences.userNodeForPackage(Settings.class);
		try{
			for (String key : p.keys()) {
				String val = p.get(key, null);
				log.debug("Import "+key+" = "+val);
				if (val != null)
					store.put(key, val);
			}
		}
		catch(BackingStoreException e){
			log.error("Error during importPreferences()",e);
		}
	}
	
	/**
	 * Writes the complete store to the settings file with a fixed header line, replacing its
	 * previous contents; openOutputStream also creates missing parent directories. Synchronized so
	 * two flushes never write the file at once; errors are logged, not thrown, so callers cannot
	 * tell whether the write succeeded.
	 */
	public synchronized static void flush() {
		log.debug("Settings#flush()");
		FileOutputStream fos = null;
		try {
			store.store(
					fos = FileUtils.openOutputStream(SETTINGS_FILE),
					"MAX!Buddy Settings File"
				);
		} catch (Exception e) {
			log.error("Error storing preferences",e);
		}
		finally{
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Migrates from the layout recorded under SETTINGS_VERSION, where a missing version counts as
	 * 0. Only version 0 has a migration; for every version the method then records version 1 and
	 * flushes, so a second run changes nothing further.
	 */
	public static void upgradeSettings(){
		log.debug("Settings#upgradeSettings() ");
		switch(getInt(SETTINGS_VERSION, 0)){
			case 0:
				log.info("Upgrade from v0");
				if (store.containsKey("elw1.enabled")){
					log.info("Transfer elw1.enabled");
					// remove returns the old value, so each elw1 entry moves under its ipwe1 key
					// in one step, e.g. elw1.url=X becomes ipwe1.url=X and elw1.url is gone; the
					// containsKey check keeps a null away from put, which would throw.
					store.put(Settings.IPWE1_ENABLED,	store.remove("elw1.enabled"));
				}
				if (store.containsKey("elw1.url")){
					log.info("Transfer elw1.url");
					store.put(Settings.IPWE1_URL,	store.remove("elw1.url"));
				}
				if (store.containsKey("elw1.interval")){
					log.info("Transfer elw1.interval");
					store.put(Settings.IPWE1_INTERVAL,	store.remove("elw1.interval"));
				}
				// These two keys are dropped with no replacement.
				store.remove("reconnect.interval");
				store.remove("reconnect.enabled");
				break;
		}
		putInt(SETTINGS_VERSION, 1);
		flush();
	}
	
	/**
	 * The typed putters store the value's string form, which the matching getter parses back; like
	 * put, they change memory only until flush.
	 */
	public static void putBoolean(String key,boolean value){
		put(key,String.valueOf(value));
	}
	
	public static void putInt(String key,int value){
		put(key,String.valueOf(value));
	}
	
	public static void putLong(String key,long value){
		put(key,String.valueOf(value));
	}

	/**
	 * Properties rejects a null key or value with NullPointerException, so a setting cannot be
	 * cleared by passing null here.
	 */
	public static void put(String key,String value){
		store.put(key, value);
	}
	
	/**
	 * def is returned only for an absent key; a present value counts as true only for the text
	 * true in any letter case, so a stored yes reads as false, not as def.
	 */
	public static boolean getBoolean(String key,boolean def){
		try{
			if (!store.containsKey(key))
				return def;
			return Boolean.parseBoolean(store.getProperty(key));
		}catch(RuntimeException ex){
			log.error("Error deserializing: "+key+" = "+store.getProperty(key), ex);
			return def;
		}
	}
	
	/**
	 * Returns the stored text unparsed, or def when the key is absent.
	 */
	public static String get(String key,String def){		
		if (store.containsKey(key))
			return store.getProperty(key);
		else
			return def;
	}
	
	/**
	 * Unparsable or out-of-range text such as abc or 3000000000 makes parseInt throw; the raw
	 * value is logged and def is returned, while the bad value stays in the store.
	 */
	public static int getInt(String key,int def){
		try{
			if (!store.containsKey(key))
				return def;
			return Integer.parseInt(store.getProperty(key));
		}catch(RuntimeException ex){
			log.error("Error deserializing: "+key+" = "+store.getProperty(key), ex);
			return def;
		}
	}
	
	/**
	 * Same contract as getInt, over the wider long range.
	 */
	public static long getLong(String key,long def){
		try{
			if (!store.containsKey(key))
				return def;
			return Long.parseLong(store.getProperty(key));
		}catch(RuntimeException ex){
			log.error("Error deserializing: "+key+" = "+store.getProperty(key), ex);
			return def;
		}
	}

	/**
	 * Returns a copy of all entries, so changing the map neither alters the settings nor writes
	 * anything.
	 */
	public static HashMap<Object, Object> get() {
		return new HashMap<>(store);
	}
}
