// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.devices;

public class PushButtonDeviceState extends DeviceState implements IPushButtonDeviceState {

	private boolean upperButtonPressed;
	private boolean lowerButtonPressed;

	@Override
	public boolean isUpperButtonPressed() {
		return upperButtonPressed;
	}

	public void setUpperButtonPressed(boolean upperButtonPressed) {
		this.upperButtonPressed = upperButtonPressed;
	}

	@Override
	public boolean isLowerButtonPressed() {
		return lowerButtonPressed;
	}

	public void setLowerButtonPressed(boolean lowerButtonPressed) {
		this.lowerButtonPressed = lowerButtonPressed;
	}
}
