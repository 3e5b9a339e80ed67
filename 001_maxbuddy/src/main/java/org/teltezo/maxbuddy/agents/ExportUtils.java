/*
 * Flattens one cube state into a single row of column names and values for the file and HTTP
 * exports. Cube columns come first, then the house-level devices, then for each room its own
 * columns followed by its devices. Header and Record always grow together, so position i of one
 * names position i of the other. Which columns appear depends on the rooms present, the devices
 * present and each device's state type, so the header can change between runs. writeCSV therefore
 * repeats it only when it differs from the previous one.
 */
package org.teltezo.maxbuddy.agents;

import com.csvreader.CsvWriter;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IHouse;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.devices.IHeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.IPushButtonDeviceState;
import de.eq3.max.al.core.cubestate.devices.IShutterContactDeviceState;
import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.connection.AdvancedHeatingDeviceState;
import org.teltezo.maxbuddy.connection.AdvancedWallThermostatDeviceState;
import org.teltezo.maxbuddy.measurements.TemperatureMeasurement;

public class ExportUtils
{
	/**
	 * One decimal digit. English symbols give a dot as separator whatever the default locale is,
	 * e.g. 21.26 becomes "21.3" and 5 becomes "5.0". Used for every temperature column.
	 */
	private static final DecimalFormat TF = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance( Locale.ENGLISH));
	/**
	 * Same pattern as TF, used only for room humidity.
	 */
	private static final DecimalFormat F = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance( Locale.ENGLISH));

	/**
	 * One flattened export row, with _header[i] naming _record[i]. createData builds both arrays
	 * from lists filled in lockstep, so they always have equal length.
	 */
	public static class DataSet
	{
		public final String[] _header;
		public final String[] _record;
		public DataSet( String[] header, String[] record )
		{
			_header		= header;
			_record		= record;
		}
	}
	/**
	 * Builds the row fresh on each call: reads the cube state, timestamps it with the current
	 * time, and returns the parallel header and value arrays.
	 */
	public static DataSet createData( IMaxCubeState State, boolean WriteSwitchPoints ) throws IOException
	{
		List<String> Header = new LinkedList<String>();
		List<String> Record = new LinkedList<String>();
		
		Header.add( "Date" );
		// Date and time use the default locale's MEDIUM style, unlike the numeric columns, which
		// are fixed to English.
		Record.add( DateFormat.getDateInstance( DateFormat.MEDIUM ).format( new Date() ) );
		Header.add( "Time" );
		Record.add( DateFormat.getTimeInstance( DateFormat.MEDIUM ).format( new Date() ) );
		Header.add( "Cube.Serial" );
		Record.add( State.getSerialNumber() );
		Header.add( "Cube.Firmware" );
		Record.add( String.valueOf( State.getFirmwareVersion() ) );

		IHouse House = State.getHouse();
		// Devices attached to the house rather than a room are exported with room id 0.
		exportDevices( 0, House.getDevices(), Header, Record );

		for ( IRoom room : State.getRooms() )
		{
			// The room id is part of every column name, so two rooms never share a column as long
			// as their ids differ.
			int id = room.getId();
			Header.add( "Room."+id+".ID" );
			Record.add( String.valueOf(id) );
			Header.add( "Room."+id+".Name" );
			Record.add( room.getName() );
			Header.add( "Room."+id+".SetpointTemp" );
			Record.add( String.valueOf(room.getSetPointTemperature()) );
			Header.add( "Room."+id+".Mode" );
			Record.add( String.valueOf(room.getControlMode()) );
			Header.add( "Room."+id+".TempMode" );
			Record.add( String.valueOf(room.getTemperatureMode()) );
			
			// A room without a sensor still gets both measured columns, filled with "0", so the
			// header keeps the same shape and the two lists stay aligned.
			TemperatureMeasurement  sensor = Utils.getTemperatureSensorForRoom( room );
			Header.add( "Room."+id+".MeasuredTemp" );
			if ( sensor == null ) Record.add( "0" );
			else Record.add( TF.format(sensor.getTemperature()) );
			Header.add( "Room."+id+".MeasuredHumidity" );
			if ( sensor == null ) Record.add( "0" );
			else Record.add( F.format(sensor.getHumidity()) );
			
			exportDevices( id, room.getDevices(), Header, Record );
		}

		// Lists are copied into arrays sized exactly to the column count.
		return new DataSet( Header.toArray(new String[ Header.size() ]), Record.toArray(new String[ Record.size() ]) );
	}
	
	/**
	 * Appends six common columns per device, then any state-specific columns. Each column is keyed
	 * by the device serial, and id is written as the device's RoomID.
	 */
	private static void exportDevices( int id, List<IDevice> devices, List<String> Header, List<String> Record )
	{
		for ( IDevice dev : devices )
		{
			Header.add( "Device."+dev.getSerialNumber()+".Name" );
			Record.add( String.valueOf(dev.getName()) );
			Header.add( "Device."+dev.getSerialNumber()+".RoomID" );
			Record.add( String.valueOf(id) );
			Header.add( "Device."+dev.getSerialNumber()+".Serial" );
			Record.add( String.valueOf(dev.getSerialNumber()) );
			Header.add( "Device."+dev.getSerialNumber()+".Firmware" );
			Record.add( String.valueOf(dev.getFirmwareVersion()) );
			Header.add( "Device."+dev.getSerialNumber()+".Type" );
			Record.add( String.valueOf(dev.getDeviceType()) );
			Header.add( "Device."+dev.getSerialNumber()+".RadioState" );
			Record.add( String.valueOf(dev.getRadioState()) );

			// Only the first matching branch runs. A state that matches none of the four
			// interfaces gets just the six common columns.
			if ( dev.getState() instanceof IHeatingThermostatDeviceState )
			{
				IHeatingThermostatDeviceState sstate = (IHeatingThermostatDeviceState)dev.getState();
				Header.add( "Device."+dev.getSerialNumber()+".BatteryLow" );
				Record.add( String.valueOf(sstate.isBatteryLow()) );
				Header.add( "Device."+dev.getSerialNumber()+".TransmitError" );
				Record.add( String.valueOf(sstate.isTransmitError()) );
				// Only the extended heating state carries a measured temperature and the time of
				// that measurement.
				if ( sstate instanceof AdvancedHeatingDeviceState )
				{
					Header.add( "Device."+dev.getSerialNumber()+".Temperature" );
					Record.add( TF.format(((AdvancedHeatingDeviceState)sstate).getMeasuredTemperature()) );
					Header.add( "Device."+dev.getSerialNumber()+".TemperatureTimestamp" );
					Record.add( DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM ).format(((AdvancedHeatingDeviceState)sstate).getLastMeasurementUpdate()) );
				}
			}
			else if ( dev.getState() instanceof IWallMountedThermostatDeviceState )
			{
				IWallMountedThermostatDeviceState sstate = (IWallMountedThermostatDeviceState)dev.getState();
				Header.add( "Device."+dev.getSerialNumber()+".BatteryLow" );
				Record.add( String.valueOf(sstate.isBatteryLow()) );
				Header.add( "Device."+dev.getSerialNumber()+".TransmitError" );
				Record.add( String.valueOf(sstate.isTransmitError()) );
				// The extended wall thermostat state adds a temperature but, unlike the heating
				// branch, no timestamp.
				if ( sstate instanceof AdvancedWallThermostatDeviceState )
				{
					Header.add( "Device."+dev.getSerialNumber()+".Temperature" );
					Record.add( TF.format(((AdvancedWallThermostatDeviceState)sstate).getTemperature()) );
				}
			}
			else if ( dev.getState() instanceof IPushButtonDeviceState )
			{
				IPushButtonDeviceState sstate = (IPushButtonDeviceState)dev.getState();
				Header.add( "Device."+dev.getSerialNumber()+".BatteryLow" );
				Record.add( String.valueOf(sstate.isBatteryLow()) );
				Header.add( "Device."+dev.getSerialNumber()+".TransmitError" );
				Record.add( String.valueOf(sstate.isTransmitError()) );
				Header.add( "Device."+dev.getSerialNumber()+".UpperButtonPressed" );
				Record.add( String.valueOf(sstate.isUpperButtonPressed()) );
				Header.add( "Device."+dev.getSerialNumber()+".LowerButtonPressed" );
				Record.add( String.valueOf(sstate.isLowerButtonPressed()) );
			}
			else if ( dev.getState() instanceof IShutterContactDeviceState )
			{
				IShutterContactDeviceState sstate = (IShutterContactDeviceState)dev.getState();
				Header.add( "Device."+dev.getSerialNumber()+".BatteryLow" );
				Record.add( String.valueOf(sstate.isBatteryLow()) );
				Header.add( "Device."+dev.getSerialNumber()+".TransmitError" );
				Record.add( String.valueOf(sstate.isTransmitError()) );
				Header.add( "Device."+dev.getSerialNumber()+".WindowOpen" );
				Record.add( String.valueOf(sstate.isWindowOpen()) );
			}
			
			// This check is separate from the chain above. For an extended heating state, ValvePos
			// therefore lands after the Temperature and TemperatureTimestamp columns.
			if ( dev.getState() instanceof AdvancedHeatingDeviceState )
			{
				AdvancedHeatingDeviceState astate = (AdvancedHeatingDeviceState)dev.getState();
				Header.add( "Device."+dev.getSerialNumber()+".ValvePos" );
				Record.add( String.valueOf(astate.getValvePosition()) );
			}
		}
	}
	
	/**
	 * Writes a semicolon-separated line in ISO-8859-1, preceded by the header row unless the
	 * columns equal lastHeader. The stream is flushed but not closed; the caller owns it and must
	 * close it.
	 */
	public static void writeCSV( IMaxCubeState State, FileOutputStream os, String[] lastHeader, boolean WriteSwitchPoints ) throws IOException
	{
		DataSet ds = createData(State,WriteSwitchPoints);
		CsvWriter writer = new CsvWriter( os, ';', Charset.forName("ISO-8859-1") );
		// A null lastHeader never equals an array, so a fresh file always gets its header row
		// first.
		if ( !Arrays.equals( ds._header, lastHeader ) ) writer.writeRecord( ds._header );
		writer.writeRecord( ds._record );
		writer.flush();
	}
}
