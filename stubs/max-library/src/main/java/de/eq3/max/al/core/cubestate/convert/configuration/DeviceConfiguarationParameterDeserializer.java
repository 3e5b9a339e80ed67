// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.convert.configuration;

import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.DayTemperatureProfile;
import de.eq3.max.al.core.cubestate.IDayTemperatureProfile;
import de.eq3.max.al.core.cubestate.ITemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.Temperature;
import de.eq3.max.al.core.cubestate.TemperatureProfileSwitchPoint;
import de.eq3.max.al.core.cubestate.WeekTemperatureProfile;
import de.eq3.max.al.core.cubestate.devices.ThermostatDeviceState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Reads a thermostat's configuration parameters: temperatures, boost, decalcification, valve, week program. */
public class DeviceConfiguarationParameterDeserializer {

	public DeviceConfiguarationParameterDeserializer() {
	}

	public void deserialize(byte[] c, int p, ThermostatDeviceState s) {
		s.setComfortTemperature(u(c[p]) / 2.0);
		s.setEcoTemperature(u(c[p + 1]) / 2.0);
		s.setMaxSetPointTemperature(u(c[p + 2]) / 2.0);
		s.setMinSetPointTemperature(u(c[p + 3]) / 2.0);
		s.setTemperatureOffset(u(c[p + 4]) / 2.0 - 3.5);
		s.setWindowOpenTemperature(u(c[p + 5]) / 2.0);
		s.setWindowOpenDuration(u(c[p + 6]) * 5);
		int boost = u(c[p + 7]);
		s.setBoostDuration((boost >> 5) == 7 ? 60 : (boost >> 5) * 5);
		s.setBoostValve((boost & 0x1F) * 5);
		s.setDecalcificationDate(u(c[p + 8]));
		s.setMaxValve((int) Math.round(u(c[p + 9]) * 100 / 255.0));
		s.setValveOffset((int) Math.round(u(c[p + 10]) * 100 / 255.0));

		WeekTemperatureProfile week = new WeekTemperatureProfile();
		int q = p + 11;
		for (int day = 0; day < 7 && q + 26 <= c.length; day++, q += 26) {
			DayTemperatureProfile profile = new DayTemperatureProfile(DayOfWeek.fromValue(day));
			List<ITemperatureProfileSwitchPoint> points = new ArrayList<ITemperatureProfileSwitchPoint>();
			for (int i = 0; i < 13; i++) {
				int value = u(c[q + 2 * i]) << 8 | u(c[q + 2 * i + 1]);
				int until = (value & 0x1FF) * 5;
				Calendar stop = Calendar.getInstance();
				stop.set(Calendar.HOUR_OF_DAY, until / 60 % 24);
				stop.set(Calendar.MINUTE, until % 60);
				stop.set(Calendar.SECOND, 0);
				stop.set(Calendar.MILLISECOND, 0);
				TemperatureProfileSwitchPoint point = new TemperatureProfileSwitchPoint();
				point.setStop(stop);
				point.setTemperature(new Temperature((value >> 9) / 2.0));
				points.add(point);
				if (until >= 1440) {
					break;
				}
			}
			profile.setSwitchPoints(points);
			week.getDayTemperatureProfiles().add(profile);
		}
		s.setWeekTemperatureProfile(week);
	}

	private static int u(byte b) {
		return b & 0xFF;
	}
}
