// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import de.eq3.max.al.core.cubestate.convert.CubeConfigurationSerializer;
import de.eq3.max.al.core.cubestate.convert.DeviceConfigurationSerializer;
import de.eq3.max.al.core.cubestate.convert.DeviceStateSerializer;
import de.eq3.max.al.core.cubestate.convert.MetaDataSerializer;
import de.eq3.max.al.core.cubestate.convert.NewDeviceSerializer;
import de.eq3.max.al.core.cubestate.devices.ThermostatDeviceState;

import java.util.HashMap;
import java.util.Map;

/** Builds an IMaxCubeState from the cube lines in the state holder and stores it there. */
public class MaxCubeStateFactory {

	private MetaDataSerializer metadataSerializer;
	private MaxCubeStateHolder cubeStateHolder;
	private DeviceConfigurationSerializer deviceConfigurationSerializer;
	private CubeConfigurationSerializer cubeConfigurationSerializer;
	private DeviceStateSerializer deviceStateSerializer;
	/** Per radio address the configuration line last read into the device's state. */
	private final Map<Integer, String> readConfigurations = new HashMap<Integer, String>();

	public MaxCubeStateFactory() {
	}

	public void setMetadataSerializer(MetaDataSerializer metadataSerializer) {
		this.metadataSerializer = metadataSerializer;
	}

	/** Also makes this the holder's factory, so the gateway can build states. */
	public void setCubeStateHolder(MaxCubeStateHolder cubeStateHolder) {
		this.cubeStateHolder = cubeStateHolder;
		cubeStateHolder.setStateFactory(this);
	}

	public void setDeviceConfigurationSerializer(DeviceConfigurationSerializer deviceConfigurationSerializer) {
		this.deviceConfigurationSerializer = deviceConfigurationSerializer;
	}

	public void setCubeConfigurationSerializer(CubeConfigurationSerializer cubeConfigurationSerializer) {
		this.cubeConfigurationSerializer = cubeConfigurationSerializer;
	}

	public void setDeviceStateSerializer(DeviceStateSerializer deviceStateSerializer) {
		this.deviceStateSerializer = deviceStateSerializer;
	}

	/** Not used by this stand-in. */
	public void setNewDeviceSerializer(NewDeviceSerializer newDeviceSerializer) {
	}

	/** A new state from the holder's lines; the devices and their state objects are the held ones. */
	public IMaxCubeState createState() {
		MaxCubeStateHolder holder = cubeStateHolder;
		synchronized (holder) {
			MaxCubeState state = new MaxCubeState();
			cubeConfigurationSerializer.deserialize(holder.getHeader(), state);
			state.setRawState(new RawCubeState(holder.getHeader(), holder.getDeviceList()));

			MetaDataSerializer.MetaData metaData = metadataSerializer.deserialize(holder.getMetadata());
			Map<Integer, Room> rooms = new HashMap<Integer, Room>();
			for (MetaDataSerializer.RoomEntry r : metaData.rooms) {
				Room room = new Room();
				room.setId(r.id);
				room.setName(r.name);
				rooms.put(r.id, room);
				state.addRoom(room);
			}
			House house = new House();
			for (MetaDataSerializer.DeviceEntry e : metaData.devices) {
				Device d = holder.device(e.radioAddress);
				d.setDeviceType(DeviceType.fromValue(e.type));
				d.setName(e.name);
				d.setSerialNumber(e.serialNumber);
				String configuration = holder.getConfigurations().get(e.radioAddress);
				// read again only when the line changed (a new connection), so values the state got from sent
				// configuration commands stay until the cube reports its configuration again
				if (configuration != null && !configuration.equals(readConfigurations.put(e.radioAddress, configuration))) {
					deviceConfigurationSerializer.deserialize(configuration, d);
				}
				Room room = rooms.get(e.roomId);
				if (room != null) {
					room.addDevice(d);
				} else {
					house.getDevices().add(d);
				}
			}
			state.setHouse(house);
			deviceStateSerializer.deserialize(holder.getDeviceList(), holder.getDevices());
			for (IRoom r : state.getRooms()) {
				ThermostatDeviceState s = ((Room) r).getThermostatState();
				((Room) r).setSetPointTemperatureValid(s != null && s.isValid());
			}
			holder.setCubeState(state);
			return state;
		}
	}
}
