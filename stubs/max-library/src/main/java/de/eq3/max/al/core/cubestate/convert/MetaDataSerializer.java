// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.convert;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Reads rooms and devices from the cube's metadata ("M:" lines). */
public class MetaDataSerializer {

	public static class RoomEntry {
		public int id;
		public String name;
	}

	public static class DeviceEntry {
		public int type;
		public int radioAddress;
		public String serialNumber;
		public String name;
		public int roomId;
	}

	public static class MetaData {
		public final List<RoomEntry> rooms = new ArrayList<RoomEntry>();
		public final List<DeviceEntry> devices = new ArrayList<DeviceEntry>();
	}

	public MetaDataSerializer() {
	}

	/** @param lines the bodies of the "M:" lines, each "index,count,base64" */
	public MetaData deserialize(List<String> lines) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String line : lines) {
			bytes.writeBytes(Base64.getDecoder().decode(line.substring(line.lastIndexOf(',') + 1)));
		}
		ByteBuffer b = ByteBuffer.wrap(bytes.toByteArray());
		MetaData md = new MetaData();
		b.getShort(); // 0x56 0x02
		int rooms = b.get() & 0xFF;
		for (int i = 0; i < rooms; i++) {
			RoomEntry r = new RoomEntry();
			r.id = b.get() & 0xFF;
			r.name = string(b, b.get() & 0xFF);
			readRf(b); // the room's group address
			md.rooms.add(r);
		}
		int devices = b.get() & 0xFF;
		for (int i = 0; i < devices; i++) {
			DeviceEntry d = new DeviceEntry();
			d.type = b.get() & 0xFF;
			d.radioAddress = readRf(b);
			d.serialNumber = string(b, 10);
			d.name = string(b, b.get() & 0xFF);
			d.roomId = b.get() & 0xFF;
			md.devices.add(d);
		}
		return md;
	}

	static int readRf(ByteBuffer b) {
		return (b.get() & 0xFF) << 16 | (b.get() & 0xFF) << 8 | (b.get() & 0xFF);
	}

	private static String string(ByteBuffer b, int length) {
		byte[] s = new byte[length];
		b.get(s);
		return new String(s, StandardCharsets.UTF_8);
	}
}
