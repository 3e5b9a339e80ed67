// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.convert;

import de.eq3.max.al.core.Conversion;
import de.eq3.max.al.core.cubestate.Device;
import de.eq3.max.al.core.cubestate.devices.DeviceState;
import de.eq3.max.al.core.cubestate.devices.PushButtonDeviceState;
import de.eq3.max.al.core.cubestate.devices.ShutterContactDeviceState;
import de.eq3.max.al.core.cubestate.devices.ThermostatDeviceState;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Map;

/** Reads the live values of the cube's device list ("L:" line) into the devices' state objects. */
public class DeviceStateSerializer {

	public DeviceStateSerializer() {
	}

	public void deserialize(String deviceList, Map<Integer, Device> devices) {
		ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(deviceList));
		while (b.remaining() > 0) {
			byte[] e = new byte[b.get() & 0xFF];
			b.get(e);
			Device d = devices.get(Conversion.parseInteger(e, 3));
			if (d != null && d.getState() != null) {
				apply(e, d.getState());
			}
		}
	}

	private static void apply(byte[] e, DeviceState s) {
		int flags1 = e[4] & 0xFF;
		int flags2 = e[5] & 0xFF;
		int mode = flags2 & 3;
		s.setValid((flags1 & 0x10) != 0);
		s.setBatteryLow((flags2 & 0x80) != 0);
		s.setTransmitError((flags2 & 0x40) != 0);
		if (s instanceof ShutterContactDeviceState) {
			((ShutterContactDeviceState) s).setWindowOpen(mode == 2);
		} else if (s instanceof PushButtonDeviceState) {
			((PushButtonDeviceState) s).setUpperButtonPressed(mode == 1);
			((PushButtonDeviceState) s).setLowerButtonPressed(mode == 2);
		} else if (s instanceof ThermostatDeviceState && e.length >= 11) {
			ThermostatDeviceState t = (ThermostatDeviceState) s;
			t.setRoomControlMode(mode);
			t.setDaylightSaving((flags2 & 0x08) != 0);
			t.setSetPointTemperature((e[7] & 0x3F) / 2.0);
			if (mode == 2) {
				int month = (e[8] & 0xE0) >> 4 | (e[9] & 0x80) >> 7;
				t.setVacationEndDay(e[8] & 0x1F);
				t.setVacationEndMonth(month);
				t.setVacationEndMonthLSB(month & 1);
				t.setVacationEndYear(2000 + (e[9] & 0x7F));
				t.setVacationEndTime(e[10] & 0xFF);
			}
		}
	}
}
