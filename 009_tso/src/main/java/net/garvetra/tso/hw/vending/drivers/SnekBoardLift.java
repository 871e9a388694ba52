package net.garvetra.tso.hw.vending.drivers;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.vending.ItemDispenseException;

/**
 * Item dispensing driver for SNEK boards with lift.
 */
public class SnekBoardLift extends SnekBoard {
	

	public SnekBoardLift(XmlVendingConfig config) {
		super(config);
	}
	
	
	@Override
	public boolean hasLift() {
		return true;
	}
	
	
	@Override
	public boolean isSnekBoard()
	{
		return true;
	}

	/**
	 * 
	 * @return array of commands to execute to check & initialize Snek board 
	 */
	protected String[] getCheckDeviceCommands() {
		return new String[] { "TERM;1", "SET;3;0;0", "CMD1;0;0", "SET;3;0;0" };
	}

	/**
	 * Try executing some commands to check if port is actually a working SNEK
	 * board. This method can block for a long time.
	 * 
	 * @param port serial port to probe
	 * @return true if port seems to be a item dispensing SNEK
	 */
	@Override
	public boolean detectDevice(SerialPort port) {
		// The port is stored before probing, so it stays set even when detection returns false.
		this.port = port;
		try {
			port.enableReceiveTimeout(2000);
			InputStream is = port.getInputStream();
			OutputStream os = port.getOutputStream();
			
			String[] commands = getCheckDeviceCommands();
			
			for (String cmd : commands) {
				// skip any junk
				while (is.available() > 0) {
					// Drains stale bytes so that the next readLine reply belongs to the command
					// about to be sent.
					logger.trace("SNEK -> (JUNK) {}", (char) is.read());
				}
				
				cmd += "\r\n";
				logger.trace("SNEK <- {}", cmd.trim());
				os.write(cmd.getBytes());

				String response = readLine(is);
				logger.trace("SNEK -> {}", response);
				response = cleanResponse(response);

				// consume any echo
				if (response.startsWith(cmd.trim())) {
					logger.trace("SNEK -> (echo)");
					response = readLine(is);
					logger.trace("SNEK -> {}", response);
					response = cleanResponse(response);
				}

				// an ERROR response means this is not a SNEK board
				if (response.contains("ERROR")) {
					// possible response from a modem...
					logger.trace("Response looks like modem. Ignoring port.");
					return false;

				} else if (cmd.startsWith("CMD1")) {
					// CMD1 response can be lengthy, should ignore everything
					// until CMD1_OK or error comes
					do {
						// The 20 s timeout is never reset, so any command after CMD1 in the list
						// is also read with it.
						port.enableReceiveTimeout(20000);
						response = readLine(is);
						logger.trace("SNEK -> {}", response);
						response = cleanResponse(response);
					} while (!response.startsWith("CMD1_OK") && !response.contains("ERROR"));
				}
			}

			// Reached only when no reply contained ERROR.
			return true;

		} catch (IOException | UnsupportedCommOperationException e) {
			logger.info("SNEK board wasn't detected", e);
			return false;
		}
	}
	
	
	@Override
	public synchronized void dispenseItem(int shelf, int cell) throws ItemDispenseException {
		Main.logger.info("Dispensing item on shelf {}, cell {}...", shelf, cell);
		// Shelf 2, cell 3 gives 3*8 + 2 + 1 = 27. The numbers stay distinct per cell only while
		// shelf is 0..7.
		int cellNumber = cell * MAX_SHELVES + shelf + 1;

		try {
			port.enableReceiveTimeout(2000);
			InputStream is = port.getInputStream();
			OutputStream os = port.getOutputStream();

			// skip any junk
			while (is.available() > 0) {
				logger.trace("SNEK -> {}", SerialDevice.getByteLiteral(is.read()));
			}

			StringBuilder out = new StringBuilder("CMD1;");
			out.append(cellNumber);
			out.append(';');
			// Shelves 0 and 1 both send 0.
			out.append(Math.max(0, shelf - 1));
			out.append("\r\n");
			
			logger.trace("SNEK <- {}", out.toString().trim());
			os.write(out.toString().getBytes("ASCII"));
			
			// The third BUSY reply throws, so the command is sent at most three times.
			int busyCounter = 0;
			while(true) {
				// wait until command reply is received...
				String response = readLine(is);
				logger.trace("SNEK -> {}", response);
				
				Matcher cmdMatcher = CMD_PATTERN.matcher(response);
				if (!cmdMatcher.matches()) {
					logger.debug("Incorrect SNEK board response. Ignored");
					// Unmatched lines are skipped with no limit. The loop only ends by returning
					// or throwing.
					continue;
				}

				if (cmdMatcher.group(1).equals("ERROR")) {
					// error occured. Possible values:
					// ERROR;2530;OPTIC
					// ERROR;2500;BUSY
					// ERROR;250;BUSY
					
					if (cmdMatcher.group(2) == null) {
						throw new ItemDispenseException("Unparsable error description");
					}
					
					Matcher errorMatcher = ERROR_PATTERN.matcher(cmdMatcher.group(2));
					if (!errorMatcher.matches()) {
						throw new ItemDispenseException("Unparsable error description");
					}
					
					// optic error is ignored if configured so
					if (errorMatcher.group(1).equals("2530") && config.isIgnoreOptic()) {
						logger.trace("Optic error catched and ignored");
						return;
					}
					
					// busy error, 3 attempts max with 5 seconds between them
					if (errorMatcher.group(1).equals("2500") || errorMatcher.group(1).equals("250")) {
						busyCounter++;
						
						logger.trace("BUSY catched, {} attempts left", (3-busyCounter));
						if (busyCounter >= 3) {
							throw new ItemDispenseException("Error code (busy retries exceeded) "+errorMatcher.group(1)+": "+errorMatcher.group(2));
						}
						
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							// The interrupt flag is restored before the dispense is reported as
							// failed.
							Thread.currentThread().interrupt();
							throw new ItemDispenseException("Error code (interrupted) "+errorMatcher.group(1)+": "+errorMatcher.group(2));
						}
						// retry
						logger.trace("SNEK <- {}", out.toString().trim());
						os.write(out.toString().getBytes("ASCII"));
					} else {
						throw new ItemDispenseException("Error code "+errorMatcher.group(1)+": "+errorMatcher.group(2));
					}
					
				} else if (cmdMatcher.group(1).equals("OK")) {
					// successfully executed
					
					// success only if YES, otherwise (NO) not delivered
					if (cmdMatcher.group(2) != null && cmdMatcher.group(2).contains("YES")) {
						return;
						
					} else {
						// An OK reply without YES still counts as success when ignoreOptic is set.
						if (config.isIgnoreOptic()) {
							logger.trace("Optic error catched and ignored");
							return;

						} else {
							throw new ItemDispenseException("Not delivered");
						}
					}

				} else if (cmdMatcher.group(1).equals("TXT")) {
					// ignore it
				} else {
					// should not be here
					throw new ItemDispenseException("Unknown SNEK reply command!");
				}
				
				// use a longer receive timeout for the following replies
				port.enableReceiveTimeout(DISPENSE_TIMEOUT);
			}

		} catch (IOException | UnsupportedCommOperationException e) {
			logger.warn("I/O exception while dispensing item", e);
			throw new ItemDispenseException("I/O exception while dispensing item", e);
		}
	}

	
	/**
	 * Get command for re-positioning lift to desired shelf.
	 * 
	 * @param level shelf position to lift, starting from zero
	 * @return command string without line terminator
	 */
	protected String getLiftRepositionCommand(int level) {
		return "SET;3;0;"+level;
	}
	
	@Override
	public synchronized void repositionLift(int shelf) throws IOException {
		// Subclasses that override hasLift to return false turn this into a no-op.
		if (!hasLift()) {
			return;
		}
		try {
			logger.debug("Re-positioning lift to shelf {}", shelf);
			
			port.enableReceiveTimeout(2000);
			InputStream is = port.getInputStream();
			OutputStream os = port.getOutputStream();

			// Uses the same shelf-to-level mapping as dispenseItem: shelf 0 and 1 both go to level
			// 0.
			String cmd = getLiftRepositionCommand(Math.max(0, shelf - 1));
			logger.trace("SNEK <- {}", cmd);
			os.write((cmd + "\r\n").getBytes("ASCII"));

			// wait for SET_OK, giving up after 20 reads
			port.enableReceiveTimeout(2000);
			// If no SET_OK arrives within 20 reads, the method returns normally all the same.
			for (int i = 0; i < 20; i++) {
				try {
					String response = readLine(is);
					logger.trace("SNEK -> {}", response);
					if (response.contains("SET_OK")) {
						return;
					}
				} catch (EOFException e) {
					// ignore and loop again
				}
			}
		} catch (UnsupportedCommOperationException e) {
			// port cannot set receive timeout
		}
	}
	
}
