// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared by gateway, state factory, remote proxy and controller: the cube's latest lines, the
 * devices (one per radio address, kept across states), the latest state and airtime status.
 */
public class MaxCubeStateHolder {

	private MaxCubeAirtimeStatus actualAirtimeStatus;
	private IMaxCubeState cubeState;
	private MaxCubeStateFactory stateFactory;

	private String header;
	private final List<String> metadata = new ArrayList<String>();
	private final Map<Integer, String> configurations = new LinkedHashMap<Integer, String>();
	private String deviceList;
	private final Map<Integer, Device> devices = new HashMap<Integer, Device>();

	public MaxCubeStateHolder() {
	}

	/** Null until the cube reported its duty cycle. */
	public MaxCubeAirtimeStatus getActualAirtimeStatus() {
		return actualAirtimeStatus;
	}

	public void setActualAirtimeStatus(MaxCubeAirtimeStatus actualAirtimeStatus) {
		this.actualAirtimeStatus = actualAirtimeStatus;
	}

	public IMaxCubeState getCubeState() {
		return cubeState;
	}

	public void setCubeState(IMaxCubeState cubeState) {
		this.cubeState = cubeState;
	}

	public MaxCubeStateFactory getStateFactory() {
		return stateFactory;
	}

	public void setStateFactory(MaxCubeStateFactory stateFactory) {
		this.stateFactory = stateFactory;
	}

	/** The hello line without "H:". */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/** The bodies of the "M:" lines in order. */
	public List<String> getMetadata() {
		return metadata;
	}

	/** The bodies of the "C:" lines by radio address. */
	public Map<Integer, String> getConfigurations() {
		return configurations;
	}

	/** The body of the latest "L:" line. */
	public String getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(String deviceList) {
		this.deviceList = deviceList;
	}

	public Map<Integer, Device> getDevices() {
		return devices;
	}

	/** The device of that radio address, made on first use. */
	public Device device(int radioAddress) {
		Device d = devices.get(radioAddress);
		if (d == null) {
			d = new Device();
			d.setRadioAddress(radioAddress);
			devices.put(radioAddress, d);
		}
		return d;
	}
}
