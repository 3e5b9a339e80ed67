// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import de.eq3.max.al.core.cubestate.devices.DeviceState;
import de.eq3.max.al.core.cubestate.devices.HeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.PushButtonDeviceState;
import de.eq3.max.al.core.cubestate.devices.ShutterContactDeviceState;
import de.eq3.max.al.core.cubestate.devices.WallMountedThermostatDeviceState;

/**
 * A device known to the cube. The state factory keeps one Device per radio address across states
 * and updates its state object in place.
 */
public class Device implements IDevice {

	private int radioAddress;
	private DeviceType deviceType;
	private DeviceState state;
	private String name;
	private String serialNumber;
	private int firmwareVersion;

	public Device() {
	}

	@Override
	public int getRadioAddress() {
		return radioAddress;
	}

	public void setRadioAddress(int radioAddress) {
		this.radioAddress = radioAddress;
	}

	@Override
	public DeviceType getDeviceType() {
		return deviceType;
	}

	/** Sets the type; a state of that type's class is kept, any other is replaced by a new one. */
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
		Class<? extends DeviceState> stateClass = stateClass(deviceType);
		if (stateClass == null) {
			state = null;
		} else if (!stateClass.isInstance(state)) {
			try {
				state = stateClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static Class<? extends DeviceState> stateClass(DeviceType type) {
		switch (type) {
		case HeatingThermostat:
			return HeatingThermostatDeviceState.class;
		case WallMountedThermostat:
			return WallMountedThermostatDeviceState.class;
		case ShutterContact:
			return ShutterContactDeviceState.class;
		case PushButton:
			return PushButtonDeviceState.class;
		default:
			return null;
		}
	}

	@Override
	public DeviceState getState() {
		return state;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	@Override
	public RadioState getRadioState() {
		return state != null && state.isTransmitError() ? RadioState.LinkError : RadioState.Ok;
	}
}
