/*
 * Defines a message value, made of a command code and one byte payload, and the contract for a
 * transport that sends a message and returns the reply message. A transport can also run a
 * background reader that passes incoming messages to a MessageReceiver between startReader and
 * stopReader. reset and both sendMessage forms may fail with IOException.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import java.io.IOException;
import java.util.Arrays;

import net.garvetra.tso.Utils;

public interface AtolTransport {
	public static class Message {
		private int command;
		private byte[] data;
		
		/**
		 * Joins the given parts into one array in argument order. For example, parts {1,2} and {3}
		 * give data {1,2,3}. A call with no parts gives empty data.
		 */
		public Message(int command, byte[]... data) {
			this.command = command;
			int l = 0;
			for(byte[] part : data) {
				l += part.length;
			}
			
			this.data = new byte[l];
			l = 0;
			for(byte[] part : data) {
				System.arraycopy(part, 0, this.data, l, part.length);
				l += part.length;
			}
						
		}
		
		/**
		 * Reads the second payload byte as an unsigned value, so 0x9C gives 156. Payloads shorter
		 * than two bytes give -1.
		 */
		public int getErrorCode() {
			return data.length < 2 ? -1 : data[1] & 0xff;
		}
		
		public Message(int command) {
			// Passes a single empty part, so data is a zero-length array rather than null.
			this(command, new byte[][] {new byte[0]});
		}
		
		public int getCommand() {
			return command;
		}
		
		public byte[] getData() {
			return data;
		}
		
		/**
		 * Clamps both ends to the payload length, so reading past the end returns a shorter or
		 * empty array instead of throwing. With 5 bytes, getField(3, 4) returns bytes 3 and 4.
		 */
		public byte[] getField(int from, int len) {
			return Arrays.copyOfRange(data, Math.min(data.length, from), Math.min(data.length, from + len));
		}

		@Override
		public String toString() {
			return "ATOL Message " + Integer.toHexString(command) + ": " + Utils.toHex(data);
		}
		
	}
	
	interface MessageReceiver {
		void messageReceived(Message message);
	}
	
	public Message sendMessage(Message aMessage) throws IOException;
	public Message sendMessage(Message aMessage, boolean cacheData) throws IOException;
	public void stopReader();
	public void startReader(MessageReceiver receiver);
	public void reset() throws IOException;
}
