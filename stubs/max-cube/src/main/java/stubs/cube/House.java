// Stands in for the MAX! Cube device: the house it manages (rooms, devices, live values, configuration,
// week programs), loaded from a house file, encoded into the cube's protocol lines and changed by radiograms.
package stubs.cube;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * State of the stand-in cube. All access is synchronized on the house. Temperatures are degrees, week
 * program points are kept encoded as on the wire: (temp*2) << 9 | (until minutes / 5).
 */
public class House {

	public static final int RADIATOR = 1, RADIATOR_PLUS = 2, WALL = 3, WINDOW = 4;
	public static final int AUTO = 0, MANUAL = 1, TEMPORARY = 2, BOOST = 3;
	static final String[] DAYS = { "sat", "sun", "mon", "tue", "wed", "thu", "fri" };
	static final String[] TYPES = { "cube", "radiator", "radiator+", "wall", "window", "button" };

	public String serial = "KEQ0000000";
	public int rf = 0x000001, firmware = 0x0113, dutyCycle, freeSlots = 50;
	/** Cube time minus machine time. */
	public Duration clockOffset = Duration.ZERO;
	public final Map<Integer, Room> rooms = new LinkedHashMap<>();
	public final List<Device> devices = new ArrayList<>();

	public static class Room {
		public int id;
		public String name;
		/** Per day, 0 = Saturday ... 6 = Friday, 1 to 13 encoded points, the last until 24:00. */
		public int[][] program = new int[7][];
	}

	public static class Device {
		public int type, rf, roomId, firmware = 0x10;
		public String serial, name;
		// live values
		public int valve, mode;
		public double measured, setpoint;
		public boolean windowOpen, batteryLow, transmitError;
		/** End of a temporary, boost or auto-with-temperature set point; null = none. */
		public LocalDateTime until;
		// configuration
		public double comfort = 21, eco = 17, max = 30.5, min = 4.5, offset, windowOpenTemp = 12;
		public int windowOpenMinutes = 15, boostMinutes = 5, boostValve = 80, decalcDay, decalcHour = 12,
				maxValve = 100, valveOffset;

		public boolean isThermostat() {
			return type == RADIATOR || type == RADIATOR_PLUS || type == WALL;
		}
	}

	/* Reading the house file */

	public static House load(File file) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		House h = new House();
		h.serial = p.getProperty("cube.serial", h.serial);
		h.rf = Integer.parseInt(p.getProperty("cube.rf", "000001"), 16);
		h.firmware = Integer.parseInt(p.getProperty("cube.firmware", "0113"), 16);
		h.dutyCycle = Integer.parseInt(p.getProperty("cube.dutycycle", "0"));
		h.freeSlots = Integer.parseInt(p.getProperty("cube.freeslots", "50"));
		if (p.getProperty("cube.time") != null) {
			LocalDateTime t = LocalDateTime.parse(p.getProperty("cube.time"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
			h.clockOffset = Duration.between(LocalDateTime.now(), t);
		}
		for (int id : numbered(p, "room.")) {
			Room room = new Room();
			room.id = id;
			room.name = p.getProperty("room." + id);
			String all = p.getProperty("room." + id + ".program", "17/24:00");
			for (int d = 0; d < 7; d++) {
				room.program[d] = parseDay(p.getProperty("room." + id + ".program." + DAYS[d], all));
			}
			h.rooms.put(id, room);
		}
		for (int n : numbered(p, "device.")) {
			String[] f = p.getProperty("device." + n).trim().split("\\s+", 5);
			Device d = new Device();
			d.type = List.of(TYPES).indexOf(f[0]);
			if (d.type < RADIATOR) {
				throw new IOException("device." + n + ": unknown type " + f[0]);
			}
			d.rf = Integer.parseInt(f[1], 16);
			d.serial = f[2];
			d.roomId = Integer.parseInt(f[3]);
			d.name = f.length > 4 ? f[4] : f[2];
			String k = "device." + n + ".";
			d.firmware = Integer.parseInt(p.getProperty(k + "firmware", "10"), 16);
			d.valve = Integer.parseInt(p.getProperty(k + "valve", "0"));
			d.measured = Double.parseDouble(p.getProperty(k + "measured", "0"));
			d.mode = List.of("auto", "manual", "temporary", "boost").indexOf(p.getProperty(k + "mode", "auto"));
			d.windowOpen = "open".equals(p.getProperty(k + "window"));
			d.batteryLow = "low".equals(p.getProperty(k + "battery"));
			d.transmitError = Boolean.parseBoolean(p.getProperty(k + "error"));
			d.comfort = Double.parseDouble(p.getProperty(k + "comfort", "21"));
			d.eco = Double.parseDouble(p.getProperty(k + "eco", "17"));
			d.max = Double.parseDouble(p.getProperty(k + "max", "30.5"));
			d.min = Double.parseDouble(p.getProperty(k + "min", "4.5"));
			d.offset = Double.parseDouble(p.getProperty(k + "offset", "0"));
			d.windowOpenTemp = Double.parseDouble(p.getProperty(k + "windowtemp", "12"));
			d.windowOpenMinutes = Integer.parseInt(p.getProperty(k + "windowmin", "15"));
			String[] boost = p.getProperty(k + "boost", "5/80").split("/");
			d.boostMinutes = Integer.parseInt(boost[0].trim());
			d.boostValve = Integer.parseInt(boost[1].trim());
			String[] decalc = p.getProperty(k + "decalc", "sat 12").trim().split("\\s+");
			d.decalcDay = List.of(DAYS).indexOf(decalc[0]);
			d.decalcHour = Integer.parseInt(decalc[1]);
			d.maxValve = Integer.parseInt(p.getProperty(k + "maxvalve", "100"));
			d.valveOffset = Integer.parseInt(p.getProperty(k + "valveoffset", "0"));
			d.setpoint = Double.parseDouble(p.getProperty(k + "setpoint", String.valueOf(d.comfort)));
			h.devices.add(d);
		}
		return h;
	}

	private static Iterable<Integer> numbered(Properties p, String prefix) {
		TreeMap<Integer, String> m = new TreeMap<>();
		for (String key : p.stringPropertyNames()) {
			if (key.matches(java.util.regex.Pattern.quote(prefix) + "\\d+")) {
				m.put(Integer.parseInt(key.substring(prefix.length())), key);
			}
		}
		return m.keySet();
	}

	/** "17/06:00 21/22:00 17/24:00": 17 until 06:00, then 21 until 22:00, then 17 until midnight. */
	private static int[] parseDay(String text) {
		String[] pts = text.trim().split("\\s+");
		int[] day = new int[pts.length];
		for (int i = 0; i < pts.length; i++) {
			String[] tu = pts[i].split("/");
			String[] hm = tu[1].split(":");
			day[i] = point(Double.parseDouble(tu[0]), Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]));
		}
		return day;
	}

	static int point(double temp, int untilMinutes) {
		return (int) Math.round(temp * 2) << 9 | untilMinutes / 5;
	}

	/* Time and the set points that follow from it */

	public synchronized LocalDateTime now() {
		return LocalDateTime.now().plus(clockOffset);
	}

	private int[] dayProgram(Device d, LocalDate date) {
		Room room = rooms.get(d.roomId);
		int[] day = room == null ? null : room.program[(date.getDayOfWeek().getValue() + 1) % 7];
		return day == null || day.length == 0 ? new int[] { point(d.eco, 1440) } : day;
	}

	/** The program's point in force at the given time (index into its day). */
	private int currentPoint(int[] day, int minute) {
		int i = 0;
		while (i < day.length - 1 && (day[i] & 0x1FF) * 5 <= minute) {
			i++;
		}
		return i;
	}

	/** Ends expired temporary/boost/auto-with-temperature set points and lets auto follow the program. */
	private void tick() {
		LocalDateTime now = now();
		for (Device d : devices) {
			if (!d.isThermostat()) {
				continue;
			}
			if (d.until != null && !now.isBefore(d.until)) {
				d.until = null;
				// Every expired temporary or boost set point falls back to auto here, whereas a
				// MAX! thermostat returns from boost to the mode it was in before.
				d.mode = AUTO;
			}
			if (d.mode == AUTO && d.until == null) {
				int[] day = dayProgram(d, now.toLocalDate());
				// Thermostats in a room with an open window contact keep this set point; on the
				// devices, an open window lowers it to the window-open temperature for the
				// configured minutes.
				d.setpoint = (day[currentPoint(day, now.getHour() * 60 + now.getMinute())] >> 9) / 2.0;
			}
		}
	}

	public synchronized Device device(int rf) {
		tick();
		for (Device d : devices) {
			if (d.rf == rf) {
				return d;
			}
		}
		return null;
	}

	public synchronized Room room(int id) {
		tick();
		return rooms.get(id);
	}

	/* Protocol lines */

	public synchronized String hello(int connectionId) {
		LocalDateTime t = now();
		return String.format("H:%s,%06x,%04x,00000000,%08x,%02x,%02x,%02x%02x%02x,%02x%02x,03,0000", serial, rf, firmware,
				connectionId, dutyCycle, freeSlots, t.getYear() - 2000, t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
				t.getMinute());
	}

	public synchronized String metadata() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x56);
		b.write(0x02);
		b.write(rooms.size());
		for (Room r : rooms.values()) {
			b.write(r.id);
			writeName(b, r.name);
			int group = 0;
			for (Device d : devices) {
				if (d.roomId == r.id && d.isThermostat()) {
					group = d.rf;
					break;
				}
			}
			write3(b, group);
		}
		b.write(devices.size());
		for (Device d : devices) {
			b.write(d.type);
			write3(b, d.rf);
			b.writeBytes(serial10(d.serial));
			writeName(b, d.name);
			b.write(d.roomId);
		}
		b.write(0x01);
		// All metadata goes out as one M: line, index 00 of 01, whereas a cube with much metadata
		// splits it over several numbered M: lines.
		return "M:00,01," + Base64.getEncoder().encodeToString(b.toByteArray());
	}

	public synchronized List<String> configurations() {
		List<String> lines = new ArrayList<>();
		for (Device d : devices) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			write3(b, d.rf);
			b.write(d.type);
			b.write(d.roomId);
			b.write(d.firmware);
			b.write(0);
			b.writeBytes(serial10(d.serial));
			if (d.isThermostat()) {
				b.write(t2(d.comfort));
				b.write(t2(d.eco));
				b.write(t2(d.max));
				b.write(t2(d.min));
				b.write(t2(d.offset + 3.5));
				b.write(t2(d.windowOpenTemp));
				b.write(d.windowOpenMinutes / 5);
				b.write((d.boostMinutes >= 60 ? 7 : d.boostMinutes / 5) << 5 | d.boostValve / 5);
				b.write(d.decalcDay << 5 | d.decalcHour);
				b.write((int) Math.round(d.maxValve * 255 / 100.0));
				b.write((int) Math.round(d.valveOffset * 255 / 100.0));
				Room room = rooms.get(d.roomId);
				for (int day = 0; day < 7; day++) {
					int[] pts = room == null || room.program[day] == null ? new int[] { point(d.eco, 1440) } : room.program[day];
					for (int i = 0; i < 13; i++) {
						int v = pts[Math.min(i, pts.length - 1)];
						b.write(v >> 8);
						b.write(v);
					}
				}
			}
			byte[] body = b.toByteArray();
			byte[] entry = new byte[body.length + 1];
			entry[0] = (byte) body.length;
			System.arraycopy(body, 0, entry, 1, body.length);
			lines.add(String.format("C:%06x,%s", d.rf, Base64.getEncoder().encodeToString(entry)));
		}
		return lines;
	}

	public synchronized String deviceList() {
		tick();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Device d : devices) {
			int len = d.type == WALL ? 12 : d.isThermostat() ? 11 : 6;
			b.write(len);
			write3(b, d.rf);
			b.write(0);
			b.write(0x12);
			int mode = d.isThermostat() ? d.mode : d.type == WINDOW && d.windowOpen ? 2 : 0;
			b.write((d.batteryLow ? 0x80 : 0) | (d.transmitError ? 0x40 : 0) | 0x10 | mode);
			if (!d.isThermostat()) {
				continue;
			}
			int tenths = (int) Math.round(d.measured * 10);
			boolean temporary = d.mode == TEMPORARY && d.until != null;
			if (d.type == WALL) {
				b.write(0);
				b.write(t2(d.setpoint) | (tenths >> 8 & 1) << 7);
			} else {
				// Valve position and measured temperature only ever come from the house file; they
				// do not follow the set point, as a thermostat's regulated valve and its sensor
				// reading do.
				b.write(d.valve);
				b.write(t2(d.setpoint));
			}
			if (temporary) {
				LocalDateTime u = d.until;
				b.write((u.getMonthValue() & 0x0E) << 4 | u.getDayOfMonth());
				b.write((u.getMonthValue() & 1) << 7 | (u.getYear() - 2000));
				b.write(u.getHour() * 2 + u.getMinute() / 30);
			} else if (d.type == WALL) {
				b.write(0);
				b.write(0);
				b.write(0);
			} else {
				b.write(tenths >> 8 & 1);
				b.write(tenths);
				b.write(0);
			}
			if (d.type == WALL) {
				b.write(tenths);
			}
		}
		return "L:" + Base64.getEncoder().encodeToString(b.toByteArray());
	}

	/* Radiograms */

	/**
	 * Applies one "s:" radiogram. Room radiograms (flag 0x04 or no target) go to every thermostat of the
	 * room, device radiograms to the addressed device. Returns false when it cannot be applied.
	 */
	public synchronized boolean apply(byte[] r) {
		tick();
		if (r.length < 11) {
			return false;
		}
		int flags = r[1] & 0xFF, cmd = r[2] & 0xFF, to = u3(r, 6), roomId = r[9] & 0xFF;
		List<Device> targets = new ArrayList<>();
		for (Device d : devices) {
			if (d.isThermostat() && ((flags & 0x04) != 0 || to == 0 ? d.roomId == roomId : d.rf == to)) {
				targets.add(d);
			}
		}
		if (targets.isEmpty()) {
			return false;
		}
		int n = r.length - 10;
		int[] p = new int[n];
		for (int i = 0; i < n; i++) {
			p[i] = r[10 + i] & 0xFF;
		}
		switch (cmd) {
		case 0x40:
			return setMode(targets, p);
		case 0x11:
			if (n < 7) {
				return false;
			}
			for (Device d : targets) {
				d.comfort = p[0] / 2.0;
				d.eco = p[1] / 2.0;
				d.max = p[2] / 2.0;
				d.min = p[3] / 2.0;
				d.offset = p[4] / 2.0 - 3.5;
				d.windowOpenTemp = p[5] / 2.0;
				d.windowOpenMinutes = p[6] * 5;
			}
			return true;
		case 0x13:
			if (n < 1) {
				return false;
			}
			for (Device d : targets) {
				d.offset = p[0] / 2.0 - 3.5;
			}
			return true;
		case 0x12:
			if (n < 4) {
				return false;
			}
			for (Device d : targets) {
				d.boostMinutes = (p[0] >> 5) == 7 ? 60 : (p[0] >> 5) * 5;
				d.boostValve = (p[0] & 0x1F) * 5;
				d.decalcDay = p[1] >> 5;
				d.decalcHour = p[1] & 0x1F;
				d.maxValve = (int) Math.round(p[2] * 100 / 255.0);
				d.valveOffset = (int) Math.round(p[3] * 100 / 255.0);
			}
			return true;
		case 0x10:
			Room room = rooms.get(targets.get(0).roomId);
			if (room == null || n < 3 || (p[0] & 7) > 6) {
				return false;
			}
			List<Integer> day = new ArrayList<>();
			for (int i = 1; i + 1 < n && day.size() < 13; i += 2) {
				int v = p[i] << 8 | p[i + 1];
				day.add(v);
				if ((v & 0x1FF) >= 288) {
					break;
				}
			}
			room.program[p[0] & 7] = day.stream().mapToInt(Integer::intValue).toArray();
			tick();
			return true;
		default:
			return false;
		}
	}

	private boolean setMode(List<Device> targets, int[] p) {
		if (p.length < 1) {
			return false;
		}
		int mode = p[0] >> 6;
		double temp = (p[0] & 0x3F) / 2.0;
		LocalDateTime now = now(), until = null;
		if (mode == TEMPORARY) {
			if (p.length < 4) {
				return false;
			}
			int month = (p[1] & 0xE0) >> 4 | p[2] >> 7;
			until = LocalDateTime.of(2000 + (p[2] & 0x3F), month, p[1] & 0x1F, 0, 0).plusMinutes(p[3] * 30L);
		}
		for (Device d : targets) {
			d.mode = mode;
			d.until = until;
			if (mode == BOOST) {
				d.until = now.plusMinutes(d.boostMinutes);
			} else if (mode == AUTO && temp > 0) {
				// auto with temperature: holds until the program's next switch point
				int[] day = dayProgram(d, now.toLocalDate());
				int minutes = (day[currentPoint(day, now.getHour() * 60 + now.getMinute())] & 0x1FF) * 5;
				d.until = now.toLocalDate().atStartOfDay().plusMinutes(minutes);
			}
			if (mode != AUTO || temp > 0) {
				d.setpoint = temp;
			}
		}
		tick();
		return true;
	}

	/* Encoding helpers */

	private static int t2(double t) {
		return (int) Math.round(t * 2);
	}

	private static void write3(ByteArrayOutputStream b, int v) {
		b.write(v >> 16);
		b.write(v >> 8);
		b.write(v);
	}

	private static int u3(byte[] r, int i) {
		return (r[i] & 0xFF) << 16 | (r[i + 1] & 0xFF) << 8 | r[i + 2] & 0xFF;
	}

	private static void writeName(ByteArrayOutputStream b, String name) {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		b.write(n.length);
		b.writeBytes(n);
	}

	static byte[] serial10(String s) {
		return String.format("%-10.10s", s).getBytes(StandardCharsets.US_ASCII);
	}
}
