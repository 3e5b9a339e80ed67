// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

import de.eq3.max.al.core.cubestate.IWeekTemperatureProfile;

/** Programs the week profile of a room; one radiogram per day of the profile. */
public class SetRoomWeekTemperatureProfile extends ClientCommand {

	private IWeekTemperatureProfile weekTemperatureProfile;

	public SetRoomWeekTemperatureProfile() {
	}

	public IWeekTemperatureProfile getWeekTemperatureProfile() {
		return weekTemperatureProfile;
	}

	public void setWeekTemperatureProfile(IWeekTemperatureProfile weekTemperatureProfile) {
		this.weekTemperatureProfile = weekTemperatureProfile;
	}
}
