// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.devices;

public class ShutterContactDeviceState extends DeviceState implements IShutterContactDeviceState {

	private boolean windowOpen;

	@Override
	public boolean isWindowOpen() {
		return windowOpen;
	}

	@Override
	public void setWindowOpen(boolean windowOpen) {
		this.windowOpen = windowOpen;
	}
}
