/*
 * Finds cubes on the local network by sending a fixed hello datagram and collecting replies that
 * carry the expected signature. listCubes starts one search per usable IPv4 interface on a thread
 * pool and merges the results. Each instance owns one multicast socket: findCubes calls sendHello,
 * whose background threads repeat the hello to the broadcast and group addresses, then receive
 * listens until the wait time is over and closes the socket, so an instance searches only once.
 */
package org.teltezo.maxbuddy.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CubeSearch {

	private static final Log log = LogFactory.getLog(CubeSearch.class);

	private static final String DEFAULT_ADDRESS = "224.0.0.1";
	private static final String BROADCAST_ADDRESS = "255.255.255.255";
	private static final int DEFAULT_PORT = 23272;
	private static final int SEND_COUNT = 5;

	private final InetAddress _groupAddress;
	private final InetAddress _broadcastAddress;
	private final int _port;

	private final MulticastSocket _socket;

	private final int _waitTime;

	/**
	 * A set, so a cube answering several of the repeated hellos is stored once by CubeInfo
	 * equality.
	 */
	private Set<CubeInfo> _cubes = new HashSet<>();

	private CubeSearch(NetworkInterface iface, int waitTime) throws IOException {

		_groupAddress = InetAddress.getByName(DEFAULT_ADDRESS);
		_broadcastAddress = InetAddress.getByName(BROADCAST_ADDRESS);
		_port = DEFAULT_PORT;

		SocketAddress socketAddress = new InetSocketAddress(_groupAddress, _port);

		// MulticastSocket turns on address reuse, so the instances that listCubes creates in
		// parallel can all bind this same port.
		_socket = new MulticastSocket(_port);
		try {
			_socket.setBroadcast(true);
			_socket.joinGroup(socketAddress, iface);

			// Makes outgoing group datagrams leave through this interface; setBroadcast above
			// allows the send to the all-ones broadcast address.
			_socket.setNetworkInterface(iface);
			_socket.setSoTimeout(250);
		} catch (IOException e) {
			// the bound socket is not left open when this interface cannot join
			_socket.close();
			throw e;
		}
		_waitTime = waitTime;
	}

	public Set<CubeInfo> findCubes() throws IOException {
		sendHello();
		receive();
		return _cubes;
	}

	public void sendHello() throws IOException {
		byte[] message;
		try {
			message = Hex.decodeHex("6551334d61782a002a2a2a2a2a2a2a2a2a2a49".toCharArray());
		} catch (DecoderException ex) {
			throw new IOException("Should not happen :)", ex);
		}

		send(message, _broadcastAddress);
		send(message, _groupAddress);
	}

	public void receive() {
		log.debug("receive()");
		long startTime = System.currentTimeMillis();
		// Each receive blocks at most 250 ms, so the deadline is rechecked often. With waitTime
		// 1000 the loop stops between 1000 and about 1250 ms after starting.
		while (System.currentTimeMillis() - startTime < _waitTime) {
			try {
				receiveCubeConnectionInfo();
			} catch (IOException e) {
				log.error("Receiver error", e);
			}
		}
		_socket.close();
		log.debug("receive() done");
	}

	private void receiveCubeConnectionInfo() throws IOException {
		// A timeout is swallowed below, so a quiet 250 ms slice simply returns and receive keeps
		// polling.
		try {
			byte[] buffer = new byte[128];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			_socket.receive(packet);
			// Bytes 0 to 7 hold the signature and bytes 24 and 25 the firmware number; both are
			// read before the check so they can be logged.
			String signature = new String(buffer, 0, 8);
			int firmware = readInt(buffer, 24, 2);
			log.debug("Received datagram, sig: " + signature + " / fw: " + firmware);
			if("eQ3MaxAp".equals(signature)) {
				String address = packet.getAddress().getHostAddress();
				// For example, bytes 0x01 0x0E give 270, which is not above 270, so port 80 is
				// used.
				int port = (firmware > 270) ? 62910 : 80;
				// Bytes 8 to 17 become the serial, and the sender's address becomes the host.
				_cubes.add(new CubeInfo(new String(buffer, 8, 10), address, port, firmware));
			}
		} catch (SocketTimeoutException e) {
			/* Ignore */
		}

	}

	/**
	 * Reads length bytes starting at index offset, most significant byte first. For example, bytes
	 * 0x01 0x13 give 256 + 19 = 275.
	 */
	private int readInt(byte[] data, int offset, int length) {
		int result = 0;
		for(int n = offset; n < offset + length; n++) {
			result <<= 8;
			result += data[n] & 0xff;
		}
		return result;
	}

	private void send(byte[] data, InetAddress destination) {
		log.debug("Sending datagram to " + destination.getHostAddress());
		final DatagramPacket packet = new DatagramPacket(data, data.length, destination, _port);
		// The datagram is sent five times, 100 ms apart, on its own thread, so send returns at
		// once and receiving starts while the repeats are still going out. A failed send is
		// logged, and the next attempt still runs.
		Thread senderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < SEND_COUNT; i++) {
					try {
						_socket.send(packet);
					} catch(Exception ex) {
						log.error("Error sending cube search datagram", ex);
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						/* Ignore interruption */
					}
				}
			}
		});
		senderThread.start();
	}

	/* Static */

	public static Set<CubeInfo> listCubes(final int waitTime) throws IOException {
		Set<CubeInfo> cubeList = new HashSet<CubeInfo>();

		List<Future<Set<CubeInfo>>> futures = new LinkedList<Future<Set<CubeInfo>>>();
		ExecutorService exec = Executors.newCachedThreadPool();
		for (String ifaceName : getInterfaces()) {
			final NetworkInterface iface = NetworkInterface.getByName(ifaceName);
			futures.add(exec.submit(new Callable<Set<CubeInfo>>() {
				@Override
				public Set<CubeInfo> call() throws Exception {
					return new CubeSearch(iface, waitTime).findCubes();
				}
			}));
		}

		for(Future<Set<CubeInfo>> f : futures) {
			try {
				// Polls every 100 ms until this search finishes. A search that threw is logged by
				// the catch below, and the other interfaces' results are still merged.
				while(!f.isDone()) {
					Thread.sleep(100);
				}
				// A cube reported with identical values by several interfaces is kept once.
				cubeList.addAll(f.get());
			} catch (Exception e) {
				log.error("Execution exception while searching cube", e);
			}
		}
		exec.shutdown();

		return cubeList;
	}

	public static List<String> getInterfaces() {

		List<String> networkInterfaces = new LinkedList<String>();

		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				NetworkInterface ni = ifaces.nextElement();
				// Skips interfaces that are down or loopback; of the rest, only those with an IPv4
				// address are listed.
				if(ni.isUp() && !ni.isLoopback()) {
					Enumeration<InetAddress> addrs = ni.getInetAddresses();
					while (addrs.hasMoreElements()) {
						InetAddress addr = addrs.nextElement();
						if(!(addr instanceof Inet4Address)) {
							continue;
						}
						// once per interface, however many IPv4 addresses it has
						networkInterfaces.add(ni.getName());
						break;
					}
				}
			}
		} catch (SocketException e) {
			log.error("Error while listing interfaces", e);
		}

		return networkInterfaces;
	}
}
