/*
 * Helper object handed to scripts as util and buddy, working against the connection's last known
 * state. Lookups read rooms and devices from getLastState on every call, so they reflect whatever
 * state the connection last received. Room changes are built as command objects and sent through
 * the connection's execute, one per affected room, and room ID 0 means all rooms. getRoomMode and
 * setRoomMode share a string encoding of mode and parameters, so a RoomState read from a room can
 * be passed back later to restore it. Failed lookups reach scripts as ScriptException.
 */
package org.teltezo.maxbuddy.scripts;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomAutoMode;
import de.eq3.max.al.core.command.SetRoomAutoModeWithTemperature;
import de.eq3.max.al.core.command.SetRoomConfigDecalcification;
import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.command.SetRoomTemporaryMode;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.devices.ShutterContactDeviceState;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.profile.ProfileUtil;
import org.teltezo.maxbuddy.ui.ProfileWindowBuilder;

public class ScriptUtil {

	/**
	 * Snapshot produced by getRoomMode. mode is one of the MODE_ strings, and parameters hold the
	 * set temperature and, for TEMPORARY, the stop time in epoch milliseconds, all as text.
	 */
	public class RoomState {
		private final int _roomID;
		private final String _mode;
		private final String[] _parameters;

		public RoomState( int roomID, String mode, String[] parameters ) {
			_roomID = roomID;
			_mode = mode;
			_parameters = parameters;
		}

		public String[] getParameters() {
			return _parameters;
		}

		public String getMode() {
			return _mode;
		}

		public int getRoomID() {
			return _roomID;
		}

	}

	private static final Log log = LogFactory.getLog( ScriptUtil.class );

	/**
	 * Mode names used both for getRoomMode output and for setRoomMode input. setRoomMode matches
	 * them case-sensitively.
	 */
	public static String MODE_AUTO = "AUTO";
	public static String MODE_MANUAL = "MANUAL";
	public static String MODE_AUTO_TEMPERATURE = "AUTO_TEMPERATURE";
	public static String MODE_TEMPORARY = "TEMPORARY";

	private final BuddyConnection _connection;

	public ScriptUtil( BuddyConnection connection ) {
		_connection = connection;
	}

	/**
	 * Returns true once the message has been handed to SMTP, and false on any MessagingException,
	 * which is logged.
	 */
	public boolean sendEmail( String host, String username, String password, String from, String to, String subject, String body ) {
		// Sets mail.smtp.host on the JVM-wide system properties, so the setting persists after
		// this call. The host is also passed to connect explicitly.
		Properties properties = System.getProperties();
		properties.setProperty( "mail.smtp.host", host );

		Session session = Session.getDefaultInstance( properties );
		try {
			log.info( "Sending mail to " + to + " via " + host );
			MimeMessage message = new MimeMessage( session );
			message.setFrom( new InternetAddress( from ) );
			message.setSentDate( new Date() );
			message.addRecipient( Message.RecipientType.TO, new InternetAddress( to ) );
			message.setSubject( subject );
			message.setText( body );

			Transport tr = session.getTransport( "smtp" );
			try {
				tr.connect( host, username, password );
				message.saveChanges();

				tr.sendMessage( message, message.getAllRecipients() );
			} finally {
				// Closed even when connecting or sending fails.
				tr.close();
			}
			return true;

		} catch( MessagingException ex ) {
			log.error( "Mail transport failed", ex );
		}
		return false;
	}

	public List<IRoom> getRooms() {
		return _connection.getLastState().getRooms();
	}

	/**
	 * Linear search over every room's devices. The first serial match wins, and null is returned
	 * when there is none.
	 */
	public IDevice getDevice( String serial ) {
		List<IRoom> rooms = getRooms();
		for( IRoom room : rooms ) {
			for( IDevice device : room.getDevices() ) {
				if( device.getSerialNumber().equals( serial ) ) {
					return device;
				}
			}
		}
		return null;
	}

	public int[] getRoomIDs() {
		List<IRoom> rooms = _connection.getLastState().getRooms();
		int[] ids = new int[rooms.size()];
		for( int i = 0; i < rooms.size(); i++ ) {
			ids[i] = rooms.get( i ).getId();
		}
		return ids;
	}

	/**
	 * Matches names case-insensitively and the first matching room wins. Returns -1 when no room
	 * matches.
	 */
	public int getRoomID( String name ) {
		for( IRoom r : _connection.getLastState().getRooms() ) {
			if( r.getName().equalsIgnoreCase( name ) ) {
				return r.getId();
			}
		}
		return -1;
	}

	/**
	 * Unlike getRoomID, a missing room throws, so the script sees an error.
	 */
	public IRoom getRoom( int roomID ) throws ScriptException {
		for( IRoom r : _connection.getLastState().getRooms() ) {
			if( r.getId() == roomID ) {
				return r;
			}
		}
		throw new ScriptException( "No room found for roomID " + roomID );
	}

	/**
	 * True as soon as any shutter contact in the room reports open. A room without contacts yields
	 * false.
	 */
	public boolean isWindowOpen( int roomID ) throws ScriptException {
		IRoom room = getRoom( roomID );

		for( IDevice device : room.getDevices() ) {
			if( device.getDeviceType() == DeviceType.ShutterContact ) {
				if( ((ShutterContactDeviceState) device.getState()).isWindowOpen() ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Auto, Permanently and Temporary map to AUTO, MANUAL and TEMPORARY, and any other control
	 * mode throws.
	 */
	public RoomState getRoomMode( int roomID ) throws ScriptException {
		IRoom room = getRoom( roomID );

		String mode = null;
		if( room.getControlMode() == RoomControlMode.Auto ) {
			mode = MODE_AUTO;

		} else if( room.getControlMode() == RoomControlMode.Permanently ) {
			mode = MODE_MANUAL;

		} else if( room.getControlMode() == RoomControlMode.Temporary ) {
			mode = MODE_TEMPORARY;

		} else {
			throw new ScriptException( "Room is in invalid state: " + room.getControlMode() );
		}

		List<String> parameters = new LinkedList<String>();

		// Parameters

		if( mode != MODE_AUTO ) {
			// The reference comparison works because mode always holds one of the constants
			// assigned just above. AUTO gets no parameters, MANUAL gets [temperature] and
			// TEMPORARY gets [temperature, stop ms]; for example, 21.0 becomes "21.0".
			parameters.add( String.valueOf( room.getSetPointTemperature() ) );
			if( mode == MODE_TEMPORARY ) {
				parameters.add( String.valueOf( room.getTemporaryModeStopDate().getTime() ) );
			}
		}

		return new RoomState( roomID, mode, parameters.toArray( new String[parameters.size()] ) );
	}

	/**
	 * Round-trips a getRoomMode result, because String.valueOf output parses back through
	 * getTemperature and Long.parseLong.
	 */
	public boolean setRoomMode( RoomState state ) throws ScriptException {
		return setRoomMode( state.getRoomID(), state.getMode(), state.getParameters() );
	}

	public boolean setRoomMode( int roomID, String mode ) throws ScriptException {
		return setRoomMode( roomID, mode, new String[] {} );
	}

	public boolean setRoomMode( int roomID, String mode, String temperature ) throws ScriptException {
		return setRoomMode( roomID, mode, new String[] { temperature } );
	}

	public boolean setRoomMode( int roomID, String mode, String temperature, String stop ) throws ScriptException {
		return setRoomMode( roomID, mode, new String[] { temperature, stop } );
	}

	/**
	 * Parameters are checked and parsed before any command is sent, so a wrong count or an
	 * unparsable number sends nothing. A NumberFormatException from parsing is not wrapped as a
	 * ScriptException.
	 */
	public boolean setRoomMode( int roomID, String mode, String[] parameters ) throws ScriptException {
		log.debug( "Script#setRoomMode(" + roomID + ", " + mode + ", " + Arrays.toString( parameters ) + ")" );
		List<IRoom> affectedRooms = getRooms( roomID );

		// AUTO ignores any parameters passed.
		if( MODE_AUTO.equals( mode ) ) {

			for( IRoom r : affectedRooms ) {
				_connection.execute( new SetRoomAutoMode( r.getId() ) );
			}

		} else if( MODE_MANUAL.equals( mode ) || MODE_AUTO_TEMPERATURE.equals( mode ) ) {
			// MANUAL and AUTO_TEMPERATURE take exactly one parameter, the temperature.
			if( parameters.length != 1 ) {
				throw new ScriptException( "Invalid parameters for mode " + mode );
			}
			double temperature = getTemperature( parameters[0] );

			for( IRoom r : affectedRooms ) {
				if( MODE_MANUAL.equals( mode ) ) {
					_connection.execute( new SetRoomPermanentMode( r.getId(), temperature ) );

				} else if( MODE_AUTO_TEMPERATURE.equals( mode ) ) {
					_connection.execute( new SetRoomAutoModeWithTemperature( r.getId(), temperature ) );
				}
			}

		} else if( MODE_TEMPORARY.equals( mode ) ) {
			if( parameters.length != 2 ) {
				throw new ScriptException( "Invalid parameters for mode " + mode );
			}
			double temperature = getTemperature( parameters[0] );
			// The second parameter is in epoch milliseconds, as getRoomMode produces it.
			Date endDate = new Date( Long.parseLong( parameters[1] ) );

			for( IRoom r : affectedRooms ) {
				_connection.execute( new SetRoomTemporaryMode( r.getId(), temperature, endDate ) );
			}
		} else {
			// none of the four modes: nothing was sent
			return false;
		}

		return true;
	}

	/**
	 * Room ID 0 selects every room. An empty result throws, including 0 when there are no rooms.
	 */
	private List<IRoom> getRooms( int roomID ) throws ScriptException {
		List<IRoom> rooms = new LinkedList<IRoom>();
		for( IRoom r : _connection.getLastState().getRooms() ) {
			if( r.getId() == roomID || roomID == 0 ) {
				rooms.add( r );
			}
		}
		if( rooms.isEmpty() ) {
			throw new ScriptException( "No room(s) found for roomID " + roomID );
		}
		return rooms;
	}

	/**
	 * Sends one decalcification config per affected room, all with the same day and hour. The day
	 * is converted before rooms are looked up.
	 */
	public void setRoomDecalcification( int roomID, int dayOfWeek, int hourOfDay ) throws ScriptException {
		log.debug( "Script#setRoomDecalcification(" + roomID + ", " + dayOfWeek + ", " + hourOfDay + ")" );

		DayOfWeek dow = DayOfWeek.fromValue( dayOfWeek );

		List<IRoom> affectedRooms = getRooms( roomID );
		for( IRoom r : affectedRooms ) {
			_connection.execute( new SetRoomConfigDecalcification( r.getId(), dow, hourOfDay ) );
		}
	}

	/**
	 * Finds the first profile file whose ProfileName= line equals the name exactly, then sends the
	 * commands ProfileUtil builds from that file.
	 */
	public void activateProfile( String profileName ) throws ScriptException {
		log.debug( "Script#activateProfile(" + profileName + ")" );

		File[] fs = ProfileWindowBuilder.PROFILE_PATH.listFiles();
		// A missing or empty profile directory fails the same way as an unmatched name.
		if( fs == null || fs.length == 0 ) {
			throw new ScriptException( "No suitable script found for name " + profileName );
		}

		File profileToEnable = null;
		search: for( File f : fs ) {
			try {
				// Unreadable files are logged and skipped, so one bad profile does not block the
				// search.
				List<String> lines = FileUtils.readLines( f, "ISO-8859-1" );
				for( String line : lines ) {
					if( line.startsWith( "ProfileName=" ) ) {
						// Everything after the first '=' is the name, so ProfileName=A=B yields
						// A=B.
						String name = line.substring( line.indexOf( '=' ) + 1 );
						if( name.equals( profileName ) ) {
							profileToEnable = f;
							// The labelled break ends both loops at the first match.
							break search;
						}
					}
				}
			} catch( IOException ex ) {
				log.error( "Error parsing profile: " + ex.getMessage(), ex );
			}
		}

		if( profileToEnable == null ) {
			throw new ScriptException( "No suitable script found for name " + profileName );
		}

		// Activate

		try {
			// Commands are sent in order. If one throws, those already sent stay applied and the
			// error is rethrown as a ScriptException.
			List<ClientCommand> cmds = ProfileUtil.processProfile( profileToEnable );
			for( ClientCommand c : cmds ) {
				_connection.execute( c );
			}
		} catch( Exception ex ) {
			throw new ScriptException( ex );
		}
	}

	/**
	 * OFF or AUS give 4.5, and ON or EIN give 30.5, matched case-sensitively. Any other value must
	 * parse as a double or NumberFormatException is thrown.
	 */
	private double getTemperature( String value ) {
		if( "OFF".equals( value ) || "AUS".equals( value ) ) {
			return 4.5;
		} else if( "ON".equals( value ) || "EIN".equals( value ) ) {
			return 30.5;
		} else {
			return Double.parseDouble( value );
		}
	}

}
