// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import de.eq3.max.al.core.cubestate.devices.ThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.WallMountedThermostatDeviceState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A room of the house. Its temperatures, mode and profile are those of its leading thermostat:
 * the wall-mounted thermostat if there is one, else the first heating thermostat.
 * Rooms of different states are equal when their ids are.
 */
public class Room implements IRoom {

	private int id;
	private String name;
	private final List<IDevice> devices = new ArrayList<IDevice>();
	private boolean setPointTemperatureValid;

	public Room() {
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public List<IDevice> getDevices() {
		return devices;
	}

	public void addDevice(Device device) {
		devices.add(device);
	}

	/** The leading thermostat's state, or null if the room has no thermostat. */
	public ThermostatDeviceState getThermostatState() {
		ThermostatDeviceState first = null;
		for (IDevice d : devices) {
			if (d.getState() instanceof WallMountedThermostatDeviceState) {
				return (ThermostatDeviceState) d.getState();
			}
			if (first == null && d.getState() instanceof ThermostatDeviceState) {
				first = (ThermostatDeviceState) d.getState();
			}
		}
		return first;
	}

	private ThermostatDeviceState thermostat() {
		ThermostatDeviceState s = getThermostatState();
		return s != null ? s : new ThermostatDeviceState() {
		};
	}

	@Override
	public boolean isSetPointTemperatureValid() {
		return setPointTemperatureValid;
	}

	public void setSetPointTemperatureValid(boolean setPointTemperatureValid) {
		this.setPointTemperatureValid = setPointTemperatureValid;
	}

	@Override
	public double getSetPointTemperature() {
		return thermostat().getSetPointTemperature();
	}

	@Override
	public RoomTemperatureMode getTemperatureMode() {
		ThermostatDeviceState s = thermostat();
		double t = s.getSetPointTemperature();
		if (t == s.getComfortTemperature()) {
			return RoomTemperatureMode.Comfort;
		} else if (t == s.getEcoTemperature()) {
			return RoomTemperatureMode.Eco;
		} else if (t == s.getWindowOpenTemperature()) {
			return RoomTemperatureMode.WindowOpen;
		}
		return RoomTemperatureMode.Other;
	}

	@Override
	public double getComfortTemperature() {
		return thermostat().getComfortTemperature();
	}

	@Override
	public double getEcoTemperature() {
		return thermostat().getEcoTemperature();
	}

	@Override
	public double getMaximumTemperature() {
		return thermostat().getMaxSetPointTemperature();
	}

	@Override
	public double getWindowOpenTemperature() {
		return thermostat().getWindowOpenTemperature();
	}

	@Override
	public int getDecalcificationHour() {
		return thermostat().getDecalcificationDate() & 0x1F;
	}

	@Override
	public DayOfWeek getDecalcificationDay() {
		return DayOfWeek.fromValue(thermostat().getDecalcificationDate() >> 5 & 7);
	}

	@Override
	public int getBoostDuration() {
		return thermostat().getBoostDuration();
	}

	@Override
	public int getBoostValveAngle() {
		return thermostat().getBoostValve();
	}

	@Override
	public IWeekTemperatureProfile getWeekTemperatureProfile() {
		return thermostat().getWeekTemperatureProfile();
	}

	@Override
	public RoomControlMode getControlMode() {
		return thermostat().getRoomControlMode();
	}

	/** The end of the temporary mode, null in other modes. */
	@Override
	public Date getTemporaryModeStopDate() {
		ThermostatDeviceState s = thermostat();
		if (s.getRoomControlMode() != RoomControlMode.Temporary) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(s.getVacationEndYear(), s.getVacationEndMonth() - 1, s.getVacationEndDay(), s.getVacationEndTime() / 2,
				s.getVacationEndTime() % 2 * 30);
		return c.getTime();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Room && ((Room) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
