package org.teltezo.maxbuddy;

import de.eq3.max.al.core.cubestate.IRoom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.teltezo.maxbuddy.connection.LiveCubeConnection;

import stubs.cube.CubeServer;

/** Base of the tests run against the cube stand-in with the sample house, each with a fresh cube and connection. */
public abstract class SampleCube {

	static {
		TestHome.init();
	}

	protected CubeServer cube;
	protected LiveCubeConnection connection;

	@BeforeEach
	protected void startCube() throws Exception {
		cube = TestHome.startSampleCube();
		connection = new LiveCubeConnection("127.0.0.1", cube.port(), false);
	}

	@AfterEach
	protected void stopCube() {
		connection.close();
		cube.stop();
	}

	protected IRoom room(int id) {
		return Utils.getRoom(id, connection.getLastState());
	}
}
