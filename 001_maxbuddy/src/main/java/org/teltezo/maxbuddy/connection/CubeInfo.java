package org.teltezo.maxbuddy.connection;

/**
 * Immutable description of one discovered cube. It has no equals or hashCode, so sets of CubeInfo
 * compare entries by identity.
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

}
