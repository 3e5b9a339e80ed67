package org.teltezo.maxbuddy.connection;

import java.util.Objects;

/**
 * Immutable description of one discovered cube. Equal values are equal, so a set holds a cube that
 * answered several hellos once.
 */
public class CubeInfo {
	
	private final String _serial;
	private final String _host;
	private final int _port;
	private final int _firmware;

	public CubeInfo(String serial, String host, int port, int firmware) {
		_serial = serial;
		_host = host;
		_port = port;
		_firmware = firmware;
	}
	
	public String getHost() {
		return _host;
	}
	
	public int getPort() {
		return _port;
	}
	
	public String getSerial() {
		return _serial;
	}
	
	public int getFirmware() {
		return _firmware;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CubeInfo)) {
			return false;
		}
		CubeInfo c = (CubeInfo) o;
		return _serial.equals(c._serial) && _host.equals(c._host) && _port == c._port && _firmware == c._firmware;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_serial, _host, _port, _firmware);
	}

}
