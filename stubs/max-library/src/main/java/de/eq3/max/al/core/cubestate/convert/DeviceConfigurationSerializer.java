// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.convert;

import de.eq3.max.al.core.cubestate.Device;
import de.eq3.max.al.core.cubestate.convert.configuration.DeviceConfiguarationParameterDeserializer;
import de.eq3.max.al.core.cubestate.devices.ThermostatDeviceState;

import java.util.Base64;

/** Reads a device's configuration ("C:" line) into the device and its thermostat state. */
public class DeviceConfigurationSerializer {

	/** Start of the thermostat parameters: len, rf(3), type, room, firmware, test result, serial(10). */
	private static final int PARAMETERS = 18;

	private DeviceConfiguarationParameterDeserializer parameterDeserializer;

	public DeviceConfigurationSerializer() {
	}

	public void setParameterDeserializer(DeviceConfiguarationParameterDeserializer parameterDeserializer) {
		this.parameterDeserializer = parameterDeserializer;
	}

	/** @param line the body of a "C:" line: "rf,base64" */
	public void deserialize(String line, Device device) {
		byte[] c = Base64.getDecoder().decode(line.substring(line.indexOf(',') + 1));
		device.setFirmwareVersion(c[6] & 0xFF);
		if (device.getState() instanceof ThermostatDeviceState && c.length > PARAMETERS) {
			parameterDeserializer.deserialize(c, PARAMETERS, (ThermostatDeviceState) device.getState());
		}
	}
}
