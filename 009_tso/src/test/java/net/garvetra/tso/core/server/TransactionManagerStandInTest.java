package net.garvetra.tso.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import stubs.backend.BackendStandIn;

public class TransactionManagerStandInTest {

	@Test
	public void signsInSendsAFormRequestAndDecodesTheReplyOrTheError() throws Exception {
		BackendStandIn backend = BackendStandIn.fromFile(null);
		int port = backend.start(0);
		try {
			TransactionManager tm = new TransactionManager();
			tm.setShopCredentials("http://127.0.0.1:" + port + "/", "kiosk", "kiosk");

			// the card pay type of the stand-in's data takes 1.5 %: 100.00 becomes 101.50
			CommissionResponse resp = tm.sendRequest(new CalcBackwardCommissionRequest(1, 2, new BigDecimal("100.00")));
			assertEquals(101.5, resp.result, 0.0001);

			try {
				tm.sendRequest(new CalcBackwardCommissionRequest(7, 2, new BigDecimal("100.00")));
				fail("an unknown channel must raise a TransactionException");
			} catch (TransactionException e) {
				assertEquals(404, e.getCode());
				assertEquals("Channel 7 not found", e.getMessage());
			}
		} finally {
			backend.stop();
		}
	}
}
