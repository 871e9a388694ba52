/*
 * Abstract base for coffee machines reached over a WebSocket that exchanges JSON objects. open
 * goes through checkConnection, which pings a live client through the subclass's ping or builds a
 * new WSClient in connect and waits for its first message. WSClient parses each incoming message,
 * raises its connected flag when a connection notice arrives, and queues every message. Its send
 * waits for that flag, clears the queue and transmits, and the receive methods poll the queue,
 * optionally through a filter. Subclasses supply ping and the CoffeeMachine methods other than
 * open and close.
 */
package net.garvetra.tso.hw.coffee.drivers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseWSCoffee implements CoffeeMachine {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Milliseconds that send waits for the connection notice before dropping a request.
	 */
	protected final static long TIMEOUT = 5000;
	protected XmlCoffeMachine config;
	protected static Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Replaced on each connect(); volatile so that close and checkConnection called from other
	 * threads see the latest client.
	 */
	protected volatile WSClient wsClient;
	protected CoffeeEventListener eventListener;

	protected BaseWSCoffee(XmlCoffeMachine config, CoffeeEventListener eventListener) throws ConfigurationException {
		this.config = config;
		this.eventListener = eventListener;
	}

	@Override
	public void open(CoffeeDisplayListener displayListener) throws DeviceNotFoundException {
			// open fails when checkConnection can neither ping an open client nor connect a new
			// one.
			if (! checkConnection())
				throw new DeviceNotFoundException("Couldn't connect to WS server");
	}

	@Override
	public void close() {
		if (wsClient != null && wsClient.isOpen()) wsClient.close();
	}
	
	protected abstract void ping() throws IOException;

	protected void connect() throws URISyntaxException, InterruptedException {
		// The URL comes from config; a malformed one throws URISyntaxException, which
		// checkConnection turns into false.
		wsClient = new WSClient(new URI(config.getUrl()));
		logger.info("Connecting to the {}...", config.getUrl());
		wsClient.connectBlocking();
		// Waits up to 10 s for the first message and takes it off the queue. A missing reply is
		// only logged, so the outcome rests on isOpen in checkConnection.
		Response r = wsClient.responses.poll(10, TimeUnit.SECONDS);
		if (r == null) logger.warn("No connection response");
	}

	protected boolean checkConnection() {
		// An open client is pinged, and one that fails the ping is closed and reported as no
		// connection; a client that exists but is not open is closed before connect() replaces it.
		if (wsClient != null && wsClient.isOpen()) {
			try {
				ping();
			} catch (IOException e) {
				wsClient.close();
				return false;
			}
			return true;
		} else if (wsClient != null) {
			wsClient.close();
		}
		try {
			connect();
		} catch (URISyntaxException e) {
			logger.warn("Error connectint to WS server", e);
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers can still see the interruption.
			Thread.currentThread().interrupt();
			return false;
		}
		// True when the new client's handshake succeeded, even if no connection message arrived.
		return wsClient.isOpen();
	}

	protected boolean checkConnectionMessage(Map<String, Object> r) {
		// Any message carrying a non-null Connected value counts as the connection notice;
		// subclasses may override this to match another form.
		return r.get("Connected") != null;
	}

	/**
	 * Клиент веб-сокета кофемашины.
	 * Сообщения передаются сериализованным через Gson json хешем.
	 * Во входящем сообщении всё, что идёт после последнего символа с кодом 125 ("}"), отбрасывается.
	 */
	protected class WSClient extends WebSocketClient {

		/**
		 * Every parsed message lands here, the connection notice included; send clears the queue
		 * and the receive methods take from it.
		 */
		protected BlockingQueue<Response> responses = new LinkedBlockingQueue<>();
		/**
		 * Set once a connection notice arrives; send refuses to transmit until then.
		 */
		private boolean connected;

		public WSClient(URI serverUri) {
			super(serverUri);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			logger.trace("Connection to the coffee machine was closed by {}. Code: {}, Reason: {}", remote ? "remote peer" : "us", code, reason);
		}

		@Override
		public void onError(Exception ex) {
			logger.trace("Exception in ws link to the coffee machine", ex);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onMessage(String message) {
			logger.trace("Coffee -> {}", message);
			// Example: {"Status":0} plus one extra character has its last '}' at index 11 of 13
			// characters, so the message is cut to its first 12. A message with no '}', or one
			// ending in '}', is kept whole.
			int tail = message.lastIndexOf(125);
			if (tail != -1 && tail != (message.length() - 1)) message = message.substring(0, tail + 1);
			Map<String, Object> r;
			try {
				// Gson reads JSON numbers into a raw Map as Double, which is why getStatus goes
				// through Number. Text that fails to parse is dropped without being queued.
				r = new Gson().fromJson(message, Map.class);
			} catch (JsonSyntaxException e) {
				return;
			}
			if (checkConnectionMessage(r)) {
				connected = true;
				logger.trace("Now connection established");
				// Wakes any send call blocked in wait on this client's monitor.
				synchronized (this) {
					notifyAll();
				}
			}

			responses.add(new Response(r));
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			logger.trace("Connected to the coffee machine");
		}

		public void send(Request request) {
			synchronized (this) {
				if (!connected) {
					try {
						// wait releases the monitor so onMessage can notify; it waits once, for at
						// most TIMEOUT, and then the flag is checked again.
						wait(TIMEOUT);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				if (!connected) {
					logger.warn("Can't send request to the machine - not connected yet");
					// The request is dropped, not queued; the caller gets no error and will
					// receive no reply.
					return;
				}
			}
			// Clearing before sending keeps stale messages from being taken as this request's
			// reply.
			responses.clear();
			// E.g. Request.command(c) is sent as {"CMD": c}.
			String req = new Gson().toJson(request);
			logger.trace("Coffee <- {}", req);
			super.send(req);
		}

		public Response receive(long timeout) {
			try {
				// Returns null on timeout or interrupt, with the interrupt flag restored.
				return responses.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}

		public Response receive(long timeout, ResponseFilter filter) {
			try {
				long start = System.currentTimeMillis();
				// Responses the filter rejects are discarded, and each poll waits only for the
				// time left. E.g. with 5000 ms and a rejected reply at 1200 ms, the next poll
				// waits about 3800 ms.
				while (System.currentTimeMillis() - start < timeout) {
					long m = timeout + start - System.currentTimeMillis();
					// Time ran out between the loop check and here; continue lets the loop
					// condition end the search.
					if (m <= 0) continue;
					Response r = responses.poll(m, TimeUnit.MILLISECONDS);
					// A poll that times out ends the search at once, and a null filter accepts the
					// first response.
					if (r == null)
						return null;
					else if (filter == null)
						return r;
					else if (filter.filter(r))
						return r;
				}
				return null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}

	}

	public interface ResponseFilter {
		boolean filter(Response r);
	}

	@SuppressWarnings("serial")
	public static class Request extends HashMap<String, Object> {

		public static Request command(String cmd) {
			Request r = new Request();
			r.put("CMD", cmd);
			return r;
		}
		
		public static Request function(String func) {
			Request r = new Request();
			r.put("function", func);
			return r;
		}
	}

	@SuppressWarnings("serial")
	public static class Response extends HashMap<String, Object> {
		public Response(Map<String, Object> m) {
			super(m);
		}

		public String getCMD() {
			// Null when CMD is absent or is not a string.
			return (get("CMD") instanceof String) ? (String) get("CMD") : null;
		}

		public int getStatus() throws IOException {
			// A missing or non-numeric Status raises IllegalArgumentException; a parsed value such
			// as 2.0 yields 2.
			if (!(get("Status") instanceof Number))
				throw new IllegalArgumentException("Incorrect status: "+get("Status"));
			return ((Number) get("Status")).intValue();
		}

	}

}
