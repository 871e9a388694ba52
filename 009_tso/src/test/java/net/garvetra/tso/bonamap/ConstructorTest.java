/*
 * Runs the constructor's FlowModel and ConnectionModel against a WSCoffeeMachine started for each
 * test. The first test loads a scenario string, then uploads and executes it through the
 * connection. It checks which steps the machine ran and the fields of each stored step, and
 * expects saving to give back the same string. The second test stops the machine under a connected
 * model and expects the state to fall to NO_CONNECTION. Connecting and running finish on other
 * threads, so both tests poll through waitFor.
 */
package net.garvetra.tso.bonamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import net.garvetra.tso.bonamap.ConnectionModel.ConnectionState;
import stubs.coffee.WSCoffeeMachine;

public class ConstructorTest {

	/**
	 * Two steps: coffee for 100 ms with the screw at 200, then water for 200 ms with the pump at
	 * 80 percent (the second step carries only what changed).
	 */
	private static final String SCENARIO = "f2QAAQHIAAAAAGfIAAAAAAFQ";

	/**
	 * The constructor's connection to the machine, with its strings and network log as the constructor makes them.
	 */
	private static ConnectionModel connectionTo(WSCoffeeMachine machine) throws Exception {
		// strings is private and static, so it is set through reflection; url is static too, and
		// both are set before the ConnectionModel is built.
		Field strings = Constructor.class.getDeclaredField("strings");
		strings.setAccessible(true);
		strings.set(null, ResourceBundle.getBundle("bonamat"));
		ConnectionModel.url = machine.getUrl();
		new NetworkLogPanel();
		return new ConnectionModel();
	}

	@Test
	public void scenarioIsUploadedToTheMachineRunAndSavedBack() throws Exception {
		WSCoffeeMachine machine = new WSCoffeeMachine(0, 10).startAndWait();
		try {
			ConnectionModel connection = connectionTo(machine);
			FlowModel flow = new FlowModel();

			flow.loadScenario(SCENARIO);
			assertEquals(2, flow.getActions().size());
			connection.connect();
			waitFor(() -> connection.getConnectionState() == ConnectionState.CONNECTED);
			connection.executeProgram();
			waitFor(() -> machine.getExecutedSteps().size() == 2);

			assertEquals(Arrays.asList(1, 2), machine.getExecutedSteps());
			Map<String, Object> first = machine.getProgram().get(1);
			assertEquals(1.0, first.get("SECTION"));
			assertEquals(100.0, first.get("SET_MILIS"));
			// The first step points on to step 2 through NEXT_RUN; the second step, being the
			// last, has 0 there.
			assertEquals(2.0, first.get("NEXT_RUN"));
			assertEquals(200.0, first.get("SCREW_SPEED"));
			Map<String, Object> second = machine.getProgram().get(2);
			assertEquals(0.0, second.get("SECTION"));
			assertEquals(0.0, second.get("NEXT_RUN"));
			assertEquals(0.0, second.get("SCREW_SPEED"));
			assertEquals(80.0, second.get("WATER_SPEED"));

			assertEquals(SCENARIO, flow.saveScenario());
			connection.disconnect();
		} finally {
			// Stopping the machine in finally keeps a failed assertion from leaving it running.
			machine.stop(1000);
		}
	}

	@Test
	public void theConnectionDropsWhenTheMachineClosesIt() throws Exception {
		WSCoffeeMachine machine = new WSCoffeeMachine(0, 10).startAndWait();
		ConnectionModel connection = connectionTo(machine);
		connection.connect();
		waitFor(() -> connection.getConnectionState() == ConnectionState.CONNECTED);
		machine.stop(1000);
		waitFor(() -> connection.getConnectionState() == ConnectionState.NO_CONNECTION);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// A last check after the ten-second deadline makes a timeout fail the test instead of
		// returning quietly.
		assertTrue(condition.getAsBoolean());
	}
}
