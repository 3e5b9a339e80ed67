// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.il.local;

import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.MaxCubeAirtimeStatus;
import de.eq3.max.al.core.cubestate.MaxCubeStateFactory;
import de.eq3.max.al.core.cubestate.MaxCubeStateHolder;
import de.eq3.max.al.local.core.LocalConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The TCP line connection to the cube. On connect it reads the cube's H:, M:, C: and L: lines into
 * the state holder; any I/O failure closes the connection.
 */
public class CubeGateway {

	private LocalConfiguration localConfiguration;
	private MaxCubeAirtimeStatus actualAirtimeStatus;
	private MaxCubeStateHolder cubeStateHolder;

	private Socket socket;
	private BufferedReader in;
	private Writer out;

	public CubeGateway() {
	}

	public synchronized void connect(String host) throws IOException {
		disconnect();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, localConfiguration.getConnectionPort(host)),
					localConfiguration.getConnectionConnectTimeout());
			s.setSoTimeout(localConfiguration.getConnectionSocketTimeout());
			socket = s;
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			synchronized (cubeStateHolder) {
				cubeStateHolder.getMetadata().clear();
				cubeStateHolder.getConfigurations().clear();
				String line;
				while (!(line = readLine()).startsWith("L:")) {
					if (line.startsWith("H:")) {
						hello(line.substring(2));
					} else if (line.startsWith("M:")) {
						cubeStateHolder.getMetadata().add(line.substring(2));
					} else if (line.startsWith("C:")) {
						cubeStateHolder.getConfigurations().put(Integer.parseInt(line.substring(2, line.indexOf(',')), 16),
								line.substring(2));
					}
				}
				cubeStateHolder.setDeviceList(line.substring(2));
			}
		} catch (IOException | RuntimeException e) {
			close();
			s.close();
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	/** Checks the cube's firmware and takes its duty cycle from the hello line. */
	private void hello(String header) throws IOException {
		String[] fields = header.split(",");
		int firmware = Integer.parseInt(fields[2], 16);
		if (firmware < localConfiguration.getLeastCompatibleFirmwareVersion()
				|| firmware > localConfiguration.getLatestCubeFirmwareVersion()) {
			throw new IOException("Cube firmware " + firmware + " is not supported");
		}
		cubeStateHolder.setHeader(header);
		actualAirtimeStatus.setDutyCycle(Integer.parseInt(fields[5], 16));
	}

	/** Asks the cube for its device list ("l:") and keeps the answer in the state holder. */
	public synchronized void requestDeviceList() throws IOException {
		String line = request("l:", "L:");
		synchronized (cubeStateHolder) {
			cubeStateHolder.setDeviceList(line.substring(2));
		}
	}

	/** Fetches the device list and builds a state, or null if no state factory is set. */
	public IMaxCubeState fetchMaxCubeState() throws IOException {
		requestDeviceList();
		MaxCubeStateFactory factory = cubeStateHolder.getStateFactory();
		return factory == null ? null : factory.createState();
	}

	/** Sends one radiogram ("s:") and reads the cube's answer ("S:") into the airtime status. */
	public synchronized boolean sendRadiogram(byte[] radiogram) throws IOException {
		String[] answer = request("s:" + Base64.getEncoder().encodeToString(radiogram), "S:").substring(2).split(",");
		actualAirtimeStatus.setDutyCycle(Integer.parseInt(answer[0], 16));
		return Integer.parseInt(answer[1], 16) == 0;
	}

	private String request(String line, String answer) throws IOException {
		if (!isConnected()) {
			throw new IOException("Not connected");
		}
		try {
			out.write(line + "\r\n");
			out.flush();
			String reply;
			while (!(reply = readLine()).startsWith(answer)) {
				// other lines are not asked for
			}
			return reply;
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	private String readLine() throws IOException {
		String line = in.readLine();
		if (line == null) {
			throw new IOException("Cube closed the connection");
		}
		return line;
	}

	/** Says goodbye ("q:") and closes the connection. */
	public synchronized void disconnect() throws IOException {
		if (isConnected()) {
			try {
				out.write("q:\r\n");
				out.flush();
			} catch (IOException e) {
				// closing anyway
			}
		}
		close();
	}

	private void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already gone
			}
			socket = null;
		}
	}

	public boolean isConnected() {
		Socket s = socket;
		return s != null && !s.isClosed();
	}

	public MaxCubeAirtimeStatus getActualAirtimeStatus() {
		return actualAirtimeStatus;
	}
}
