// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

/** A temperature in degrees Celsius. */
public class Temperature {

	private double value;

	public Temperature() {
	}

	public Temperature(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
