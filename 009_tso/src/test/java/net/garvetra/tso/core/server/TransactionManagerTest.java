/*
 * Drives TransactionManager over real HTTP against a back-end server that is started before each
 * test and stopped after it, so every test gets a fresh one. The tests cover a decoded round trip,
 * the form encoding of a request body, and how error replies and an unreachable host become
 * TransactionException subclasses.
 */
package net.garvetra.tso.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.garvetra.tso.core.server.req.GetShopInfoRequest;
import net.garvetra.tso.core.server.req.GetTaxesRequest;
import net.garvetra.tso.core.server.req.PingRequest;
import net.garvetra.tso.core.server.req.SendCheckRequest;
import net.garvetra.tso.core.server.resp.ShopInfoResponse;
import net.garvetra.tso.core.server.resp.TaxesResponse;
import stubs.backend.BackendStandIn;

/**
 * The back-end client against the back-end stand-in on a free loopback port.
 */
public class TransactionManagerTest {

	private BackendStandIn backend;
	private String url;

	@Before
	public void startBackend() throws Exception {
		backend = BackendStandIn.fromFile(null);
		// start(0) lets the system pick a free port and returns it, and the base URL is built from
		// that port.
		url = "http://127.0.0.1:" + backend.start(0) + "/";
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * These credentials are accepted by the server; the wrong-password case below changes only the
	 * password.
	 */
	private TransactionManager signedIn() {
		TransactionManager tm = new TransactionManager();
		tm.setShopCredentials(url, "kiosk", "kiosk");
		return tm;
	}

	@Test
	public void requestIsEncodedAndReplyDecoded() throws Exception {
		TransactionManager tm = signedIn();
		ShopInfoResponse shop = tm.sendRequest(new GetShopInfoRequest(1));
		assertTrue(shop.status);
		assertEquals(1, shop.result.profile_id);
		// The profile id from the first reply feeds the second request, so the two calls are
		// chained.
		TaxesResponse taxes = tm.sendRequest(new GetTaxesRequest(shop.result.profile_id));
		assertEquals(2, taxes.result.tax.size());
		assertEquals(20.0, taxes.result.tax.get(1).rate, 0.0);
		assertTrue(tm.isConnectionOk());
		assertNull(tm.getLastError());
	}

	@Test
	public void formEncodingOfFieldsBeansAndArrays() {
		PingRequest.CommandResponse done = new PingRequest.CommandResponse(5,
				new PingRequest.CommandStatus(PingRequest.CommandStatusSlug.completed),
				new PingRequest.CommandResult(true, null, "log.txt"));
		// encodeForm runs without any server. Nested beans and list entries become bracketed keys,
		// percent-encoded as %5B and %5D, and true becomes 1. The space in "a b" becomes +, and
		// the null CommandResult field yields no pair at all.
		String body = new TransactionManager().encodeForm(new PingRequest(7, "a b", Arrays.asList(done)));
		assertEquals("device_id=7&device_code=a+b"
				+ "&commands%5B0%5D%5Bid%5D=5&commands%5B0%5D%5Bstatus%5D%5Bslug%5D=completed"
				+ "&commands%5B0%5D%5Bresponse%5D%5Bis_done%5D=1&commands%5B0%5D%5Bresponse%5D%5Bfile_name%5D=log.txt", body);
	}

	@Test
	public void errorRepliesRaiseTransactionException() throws Exception {
		TransactionManager tm = new TransactionManager();
		tm.setShopCredentials(url, "kiosk", "wrong");
		try {
			tm.sendRequest(new GetShopInfoRequest(1));
			fail("signed in with a wrong password");
		} catch (TransactionException.AuthFailedException e) {
			// A wrong password maps to AuthFailedException with code 300.
			assertEquals(300, e.getCode());
		}

		tm = signedIn();
		try {
			tm.sendRequest(new SendCheckRequest("NO-SUCH-ORDER", null, "a@b.c"));
			fail("receipt of an unknown order accepted");
		} catch (TransactionException e) {
			// The 404 reply's message is also kept as the last error.
			assertEquals(404, e.getCode());
			assertEquals(e.getMessage(), tm.getLastError());
		}
		// The refused receipt leaves nothing recorded on the server.
		assertTrue(backend.getReceipts().isEmpty());

		// Nothing listens on loopback port 1, so the failed connection surfaces as IoException and
		// marks the connection as not OK.
		tm.setShopCredentials("http://127.0.0.1:1/", "kiosk", "kiosk");
		try {
			tm.sendRequest(new GetShopInfoRequest(1));
			fail("no server there");
		} catch (TransactionException.IoException e) {
			assertTrue(!tm.isConnectionOk());
		}
	}
}
