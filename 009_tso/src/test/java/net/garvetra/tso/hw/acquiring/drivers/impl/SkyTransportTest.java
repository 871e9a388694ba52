/*
 * Checks that SkyTransport splits a long message into numbered BER-TLV containers and joins them
 * again on receipt. It also checks that a message whose first chunk is missing is dropped without
 * blocking the next one. send() captures what a fresh transport writes for one message. receive()
 * replays bytes into another fresh transport's reader and returns what it delivers.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import static net.garvetra.tso.hw.SerialPortMock.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import net.garvetra.tso.hw.acquiring.drivers.impl.SkyTransport.Message;

public class SkyTransportTest {

	@Test
	public void longMessagesTravelInNumberedChunksAndAreJoinedAgain() throws Exception {
		Map<String, String> params = new HashMap<>();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20; i++)
			text.append("line ").append(i).append(';');
		params.put("Text", text.toString());
		Message sale = new Message("Print");
		sale.setParams(params);
		byte[] wire = send(sale);

		// three containers of at most 70 JSON bytes each
		BerTLV first = BerTLV.parse(wire);
		assertEquals(SkyTransport.TAG_CONTAINER, first.getTagId());
		BerTLV.ComplexTag container = (BerTLV.ComplexTag) first;
		// Chunk number and chunk total are read as little-endian integers.
		assertEquals(1, ((BerTLV.SimpleTag) container.getTag(SkyTransport.TAG_CHUNK_NO)).getIntLE());
		int chunks = ((BerTLV.SimpleTag) container.getTag(SkyTransport.TAG_CHUNKS_TOTAL)).getIntLE();
		assertTrue(chunks > 1);
		// A chunk that is not the last is filled to the 70-byte limit.
		assertEquals(70, ((BerTLV.SimpleTag) container.getTag(SkyTransport.TAG_PLAIN_DATA)).getData().length);

		List<Message> received = receive(wire);
		assertEquals(1, received.size());
		assertEquals("Print", received.get(0).getMethod());
		// The test set no id, yet the message received carries "1".
		assertEquals("1", received.get(0).getId());
		assertEquals(text.toString(), received.get(0).getParam("Text"));

		// a message whose first chunk is lost is dropped; the next one still arrives
		byte[] ping = send(new Message("Ping"));
		// Cuts off exactly the first container, using its full TLV length, so the stream begins at
		// chunk 2.
		byte[] lostStart = Arrays.copyOfRange(wire, first.getTotalLength(), wire.length);
		byte[] both = new byte[lostStart.length + ping.length];
		System.arraycopy(lostStart, 0, both, 0, lostStart.length);
		System.arraycopy(ping, 0, both, lostStart.length, ping.length);
		received = receive(both);
		assertEquals(1, received.size());
		assertEquals("Ping", received.get(0).getMethod());
	}

	/**
	 * Returns the bytes a fresh transport with no device input writes for one message; the reader
	 * runs for 300 ms before the output is collected.
	 */
	private static byte[] send(Message message) throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		SkyTransport transport = new SkyTransport(port(written, new byte[0]));
		transport.sendMessage(message);
		transport.startReader(m -> {});
		Thread.sleep(300);
		transport.stopReader();
		return written.toByteArray();
	}

	/**
	 * Feeds the bytes as device input and returns a copy of the messages delivered within 300 ms.
	 * The copy is taken under the list's lock because the reader thread adds to it.
	 */
	private static List<Message> receive(byte[] wire) throws Exception {
		List<Message> received = new ArrayList<>();
		SkyTransport transport = new SkyTransport(port(new ByteArrayOutputStream(), wire));
		transport.startReader(m -> {
			synchronized (received) {
				received.add(m);
			}
		});
		Thread.sleep(300);
		transport.stopReader();
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}
}
