/*
 * Drives a USB HID relay board by sending fixed-size feature reports. open() finds the first HID
 * device whose manufacturer string matches the expected vendor text. It takes the channel count
 * from the product string, opens the device and switches every channel off. setState() then sends
 * one report per change. close() releases the device and clears the handle, after which setState()
 * does nothing until open() runs again. autoDetectDevice() runs open() and close() in turn to
 * probe for the board, which leaves the channel count set for getModelName().
 */
package net.garvetra.tso.hw.relays.drivers;

import java.io.IOException;
import java.util.List;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlRelayBlock;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DetectableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.PeripheralDevice;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.relays.RelayBlock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;
import purejavahidapi.PureJavaHidApi;

public class DCTTECHRelays implements RelayBlock, ConfigurableDevice, DetectableDevice, PeripheralDevice {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Command values written into report byte 1; setState() sends STATE_ON for open=true and
	 * STATE_OFF for open=false.
	 */
	public final static int STATE_ON = 255;
	public final static int STATE_OFF = 253;
	
	private HidDevice device;
	/**
	 * Filled in by open() and kept after close(), so getModelName() can still report it after a
	 * probe.
	 */
	private int channels;
	
	public DCTTECHRelays(XmlRelayBlock config) {}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}
	
	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();
		HidDeviceInfo relayInfo = null;
		for(HidDeviceInfo info : devList)
			if("www.dcttech.com".equalsIgnoreCase(info.getManufacturerString())) {
				relayInfo = info;
				break;
			}
		
		if(relayInfo == null)
			throw new DeviceNotFoundException();
		logger.trace("DCTTech relay block found");
		
		String model = relayInfo.getProductString();
		logger.debug("DCTTech relay block model: " + model);
		// The channel count is the text after the 8-character "USBRelay" prefix: "USBRelay4" gives
		// substring(8) = "4", so 4 channels, while a bare "USBRelay" gives "" and fails parsing.
		if(!model.startsWith("USBRelay"))
			throw new DeviceNotFoundException("Incorrect product string: " + model);
		try {
			channels = Integer.parseInt(model.substring(8));
		} catch(NumberFormatException err) {
			throw new DeviceNotFoundException("Incorrect product string: " + model);
		}
		
		// Releases an earlier handle before reopening. The channel count has already been
		// overwritten from the new product string at this point.
		if(device != null)
			device.close();
		
		logger.debug("Opening HID device...");
		try {
			device = PureJavaHidApi.openDevice(relayInfo);
			// The report is 9 bytes. Byte 0 stays zero, byte 1 holds the command and byte 2 the
			// channel counted from 1. Every channel is switched off on open.
			byte buf[] = new byte[9];
			buf[1] = (byte)STATE_OFF;
			for(int i = 0; i < channels; i++) {
				buf[2] = (byte)(i + 1);
				device.setFeatureReport(buf, buf.length);
			}
		} catch(IOException err) {
			throw new DeviceNotFoundException("Error opening device");
		}
	}
	
	@Override
	public void setState(int channel, boolean open) {
		if(device == null)
			return;
		// The device numbers channels from 1, so caller channel 0 goes into report byte 2 as 1.
		setFeatureReport(open ? STATE_ON : STATE_OFF, channel + 1);
	}
	
	/**
	 * Places the values in order from byte 1 onward and leaves byte 0 and any unused bytes at
	 * zero, so the report length is always 9.
	 */
	private byte[] setFeatureReport(int... values) {
		byte[] buf = new byte[9];
		for(int i = 0; i < values.length; i++)
			buf[i + 1] = (byte)values[i];
		logger.trace("DCTTech <- {}", SerialDevice.createDumpString(buf));
		device.setFeatureReport(buf, buf.length);
		return null;
	}

	@Override
	public void close() {
		if(device != null) {
			logger.debug("Closing HID device...");
			device.close();
			device = null;
		}
	}
	
	@Override
	public Object autoDetectDevice() throws DeviceNotFoundException {
		// The finally block closes the device even when open() throws, and the
		// DeviceNotFoundException still propagates to the caller; reaching the return means the
		// probe succeeded.
		try {
			open();
		} finally {
			close();
		}
		return new Object();
	}

	@Override
	public String getModelName() {
		return "DCTTech (" + channels + " channels)";
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DCTechConfigPanel();
	}

	/**
	 * Config panel with no input fields; neither saving nor applying detected settings changes the
	 * configuration.
	 */
	private class DCTechConfigPanel extends DeviceConfigPanel {

		protected DCTechConfigPanel() {
			super(new MigLayout());
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			
		}

		@Override
		public void applyDetectedSettings(Object config) {
			
		}
		
	}
	
}
