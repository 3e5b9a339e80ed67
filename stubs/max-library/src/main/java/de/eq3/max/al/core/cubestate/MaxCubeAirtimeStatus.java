// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

/** The cube's radio airtime as it last reported it. */
public class MaxCubeAirtimeStatus {

	private int dutyCycle;

	public MaxCubeAirtimeStatus() {
	}

	/** Percent of the allowed airtime used. */
	public int getDutyCycle() {
		return dutyCycle;
	}

	public void setDutyCycle(int dutyCycle) {
		this.dutyCycle = dutyCycle;
	}
}
