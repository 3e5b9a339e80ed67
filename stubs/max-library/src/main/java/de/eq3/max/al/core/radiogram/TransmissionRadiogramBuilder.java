// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.radiogram;

import de.eq3.max.al.core.command.AbstractRoomWithTemperatureClientCommand;
import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomAutoMode;
import de.eq3.max.al.core.command.SetRoomAutoModeWithTemperature;
import de.eq3.max.al.core.command.SetRoomComfortTemperature;
import de.eq3.max.al.core.command.SetRoomConfigBoost;
import de.eq3.max.al.core.command.SetRoomConfigDecalcification;
import de.eq3.max.al.core.command.SetRoomEcoTemperature;
import de.eq3.max.al.core.command.SetRoomMaximumTemperature;
import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.command.SetRoomTemperatureOffset;
import de.eq3.max.al.core.command.SetRoomTemporaryMode;
import de.eq3.max.al.core.command.SetRoomWeekTemperatureProfile;
import de.eq3.max.al.core.command.SetRoomWindowOpenTemperature;
import de.eq3.max.al.core.cubestate.IDayTemperatureProfile;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.ITemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.Room;
import de.eq3.max.al.core.cubestate.TemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.devices.HeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.ThermostatDeviceState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Turns a command into the radiograms the cube sends: 00, flags, command, from rf(3), to rf(3),
 * room id, payload. Configuration commands carry the room's other current settings along.
 */
public class TransmissionRadiogramBuilder {

	private static final int ROOM = 0x04;

	public TransmissionRadiogramBuilder() {
	}

	public List<byte[]> build(ClientCommand command, IMaxCubeState state) {
		int room = command.getRoomId();
		List<byte[]> radiograms = new ArrayList<byte[]>();
		if (command instanceof SetRoomAutoMode) {
			radiograms.add(radiogram(ROOM, 0x40, 0, room, 0));
		} else if (command instanceof SetRoomAutoModeWithTemperature) {
			radiograms.add(radiogram(ROOM, 0x40, 0, room, temp(command)));
		} else if (command instanceof SetRoomPermanentMode) {
			radiograms.add(radiogram(ROOM, 0x40, 0, room, 1 << 6 | temp(command)));
		} else if (command instanceof SetRoomTemporaryMode) {
			Calendar until = Calendar.getInstance();
			until.setTime(((SetRoomTemporaryMode) command).getDate());
			int month = until.get(Calendar.MONTH) + 1;
			radiograms.add(radiogram(ROOM, 0x40, 0, room, 2 << 6 | temp(command),
					(month & 0x0E) << 4 | until.get(Calendar.DAY_OF_MONTH),
					(month & 1) << 7 | (until.get(Calendar.YEAR) - 2000),
					until.get(Calendar.HOUR_OF_DAY) * 2 + (until.get(Calendar.MINUTE) >= 30 ? 1 : 0)));
		} else if (command instanceof AbstractRoomWithTemperatureClientCommand) {
			double t = ((AbstractRoomWithTemperatureClientCommand) command).getTemperature();
			// one radiogram a thermostat with its own settings, so each keeps its own offset; a wall
			// thermostat's state holds no window-open duration, it takes the room's radiator's
			for (IDevice d : devices(state, room)) {
				if (d.getState() instanceof ThermostatDeviceState) {
					ThermostatDeviceState s = (ThermostatDeviceState) d.getState();
					// kept in the state too, so the next configuration command of this room carries it along
					if (command instanceof SetRoomComfortTemperature) s.setComfortTemperature(t);
					if (command instanceof SetRoomEcoTemperature) s.setEcoTemperature(t);
					if (command instanceof SetRoomMaximumTemperature) s.setMaxSetPointTemperature(t);
					if (command instanceof SetRoomWindowOpenTemperature) s.setWindowOpenTemperature(t);
					ThermostatDeviceState radiator = s instanceof HeatingThermostatDeviceState ? s : radiator(state, room);
					radiograms.add(radiogram(0x00, 0x11, d.getRadioAddress(), room,
							temp(s.getComfortTemperature()), temp(s.getEcoTemperature()),
							temp(s.getMaxSetPointTemperature()), temp(s.getMinSetPointTemperature()),
							offset(s.getTemperatureOffset()), temp(s.getWindowOpenTemperature()),
							radiator.getWindowOpenDuration() / 5));
				}
			}
		} else if (command instanceof SetRoomTemperatureOffset) {
			SetRoomTemperatureOffset c = (SetRoomTemperatureOffset) command;
			for (int rf : c.getDeviceRadioAddresses()) {
				radiograms.add(radiogram(0x00, 0x13, rf, room, offset(c.getOffset())));
			}
			for (IDevice d : devices(state, room)) {
				if (c.getDeviceRadioAddresses().contains(d.getRadioAddress())
						&& d.getState() instanceof ThermostatDeviceState) {
					((ThermostatDeviceState) d.getState()).setTemperatureOffset(c.getOffset());
				}
			}
		} else if (command instanceof SetRoomConfigBoost || command instanceof SetRoomConfigDecalcification) {
			// the values the command leaves are the radiator's: a wall thermostat has no valve
			ThermostatDeviceState s = radiator(state, room);
			int boostDuration = s.getBoostDuration(), boostValve = s.getBoostValve();
			int decalc = s.getDecalcificationDate();
			if (command instanceof SetRoomConfigBoost) {
				boostDuration = ((SetRoomConfigBoost) command).getDuration();
				boostValve = ((SetRoomConfigBoost) command).getValve();
			} else {
				SetRoomConfigDecalcification c = (SetRoomConfigDecalcification) command;
				decalc = c.getDay().getValue() << 5 | c.getHour();
			}
			radiograms.add(radiogram(ROOM, 0x12, 0, room,
					(boostDuration >= 60 ? 7 : boostDuration / 5) << 5 | boostValve / 5, decalc,
					(int) Math.round(s.getMaxValve() * 255 / 100.0), (int) Math.round(s.getValveOffset() * 255 / 100.0)));
			for (ThermostatDeviceState t : thermostats(state, room)) {
				t.setBoostDuration(boostDuration);
				t.setBoostValve(boostValve);
				t.setDecalcificationDate(decalc);
			}
		} else if (command instanceof SetRoomWeekTemperatureProfile) {
			for (IDayTemperatureProfile day : ((SetRoomWeekTemperatureProfile) command).getWeekTemperatureProfile()
					.getDayTemperatureProfiles()) {
				List<ITemperatureProfileSwitchPoint> points = day.getSwitchPointsNormalized();
				int n = Math.min(points.size(), 13);
				int[] payload = new int[1 + 2 * n];
				payload[0] = day.getDayOfWeek().getValue();
				for (int i = 0; i < n; i++) {
					int value = temp(points.get(i).getTemperature().getValue()) << 9
							| TemperatureProfileSwitchPoint.stopMinutes(points.get(i)) / 5;
					payload[1 + 2 * i] = value >> 8;
					payload[2 + 2 * i] = value & 0xFF;
				}
				radiograms.add(radiogram(ROOM, 0x10, 0, room, payload));
				// kept in the state too, so the room's next switch point follows the new program
				List<IDayTemperatureProfile> held = thermostat(state, room).getWeekTemperatureProfile()
						.getDayTemperatureProfiles();
				held.removeIf(d -> d.getDayOfWeek() == day.getDayOfWeek());
				held.add(day);
			}
		} else {
			throw new IllegalArgumentException("Unknown command " + command.getClass());
		}
		return radiograms;
	}

	private static List<IDevice> devices(IMaxCubeState state, int roomId) {
		for (IRoom r : state.getRooms()) {
			if (r.getId() == roomId) {
				return r.getDevices();
			}
		}
		return new ArrayList<IDevice>();
	}

	private static ThermostatDeviceState thermostat(IMaxCubeState state, int roomId) {
		for (IRoom r : state.getRooms()) {
			if (r.getId() == roomId && r instanceof Room && ((Room) r).getThermostatState() != null) {
				return ((Room) r).getThermostatState();
			}
		}
		throw new IllegalArgumentException("No thermostat in room " + roomId);
	}

	private static List<ThermostatDeviceState> thermostats(IMaxCubeState state, int roomId) {
		List<ThermostatDeviceState> thermostats = new ArrayList<ThermostatDeviceState>();
		for (IDevice d : devices(state, roomId)) {
			if (d.getState() instanceof ThermostatDeviceState) {
				thermostats.add((ThermostatDeviceState) d.getState());
			}
		}
		return thermostats;
	}

	/** The room's first radiator thermostat's state, else its leading thermostat's. */
	private static ThermostatDeviceState radiator(IMaxCubeState state, int roomId) {
		for (ThermostatDeviceState s : thermostats(state, roomId)) {
			if (s instanceof HeatingThermostatDeviceState) {
				return s;
			}
		}
		return thermostat(state, roomId);
	}

	private static int temp(ClientCommand command) {
		return temp(((AbstractRoomWithTemperatureClientCommand) command).getTemperature());
	}

	private static int temp(double temperature) {
		return (int) Math.round(temperature * 2);
	}

	private static int offset(double offset) {
		return (int) Math.round((offset + 3.5) * 2);
	}

	private static byte[] radiogram(int flags, int command, int to, int room, int... payload) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int v : new int[] { 0, flags, command, 0, 0, 0, to >> 16, to >> 8, to, room }) {
			b.write(v);
		}
		for (int v : payload) {
			b.write(v);
		}
		return b.toByteArray();
	}
}
