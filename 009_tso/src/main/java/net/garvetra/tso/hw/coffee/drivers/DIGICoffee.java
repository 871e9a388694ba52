/*
 * Drives a coffee machine through the websocket client inherited from the base class. Each query
 * sends a function or command request, then discards replies until one with the expected CMD
 * arrives. A drink is bought by adding credit for one PLU; PLU counters and binary flow meters are
 * then polled once a second until that PLU's counter rises by one, or until the timeout passes.
 * Flow-meter deltas add up into per-ingredient consumption, which drives progress reports to the
 * listener and a final recipe check. A nested Swing panel edits the URL, the protocol flag and the
 * telemetry settings.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.coffee.CoffeeMachine;

public class DIGICoffee extends BaseWSCoffee implements CoffeeMachine, ConfigurableDevice {

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	public DIGICoffee(XmlCoffeMachine config) throws ConfigurationException {
		this(config, null);
	}

	public DIGICoffee(XmlCoffeMachine config, CoffeeMachine.CoffeeEventListener eventListener) throws ConfigurationException {
		super(config, eventListener);
	}

	@Override
	public String getInfoPrefix() {
		return "DIGICoffee";
	}
	
	@Override
	public State getState() {
		// Reports READY no matter the connection state; real failures surface from makeCoffee
		// instead.
		return CoffeeMachine.State.READY;
	}

	/**
	 * Each constant holds an index into the four-value array built by fetchMeterValues; WATER
	 * reads index 0, the first four-byte counter.
	 */
	private enum INGRIDIENT {
		WATER(0);
		private INGRIDIENT(int meter) {
			this.meter = meter;
		}
		private int meter;
	}
	
	/**
	 * Returns the Base64-decoded bytes found under RAW.B64 in the ERGO_T reply, or null if either
	 * key is missing; fetchMeterValues then rejects that null.
	 */
	public byte[] getFlowMeters() throws IOException {
		if(wsClient == null)
			throw new IOException("No connection to the coffee machine");
		wsClient.send(Request.function("get_ERGO_NT2"));
		Response response;
		// The loop ends on a matching reply or when receive returns null; a null left over
		// afterwards means no matching reply was seen.
		while((response = wsClient.receive(TIMEOUT)) != null) {
			if("ERGO_T".equals(response.getCMD()))
				break;
		}
		if(response == null)
			throw new IOException("No response");
		return response.get("RAW") == null || ((Map<?,?>)response.get("RAW")).get("B64") == null ? null : Base64.getDecoder().decode((String)((Map<?,?>)response.get("RAW")).get("B64"));
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Integer> getPLUCounters() throws IOException {
		if(wsClient == null)
			throw new IOException("No connection to the coffee machine");
		wsClient.send(Request.function("getCounters"));
		Response response;
		while((response = wsClient.receive(TIMEOUT)) != null) {
			if("ERGO_T".equals(response.getCMD()))
				break;
		}
		Map<String, Integer> result = new HashMap<>();
		if(response == null)
			throw new IOException("No response");
		if(!(response.get("PLU") instanceof Map))
			throw new IOException("No PLUs in response");
		for(Entry<String, Object> e : ((Map<String, Object>)response.get("PLU")).entrySet()) {
			if(e.getValue() instanceof Number) {
				int v = ((Number)e.getValue()).intValue();
				result.put(e.getKey(), v);
			}
		}
		return result;
	}
	
	public void addCredit(Map<String, Integer> plus) throws IOException {
		if(wsClient == null)
			throw new IOException("No connection to the coffee machine");
		Response response = doAddCredit(plus);
		// Status 510 triggers one STORNO and a single retry; any status other than 204 after that
		// throws.
		if(response.getStatus() == 510) {
			removeCredit();
			response = doAddCredit(plus);
		}
		if(response.getStatus() != 204)
			throw new IOException("Incorrect status");
	}

	/**
	 * Returns the first Answer reply without checking it, so each caller decides which status
	 * counts as success.
	 */
	private Response doAddCredit(Map<String, Integer> plus) throws IOException {
		Request req = Request.command("CREDIT");
		req.put("PLUs", plus);
		wsClient.send(req);
		Response response;
		while((response = wsClient.receive(TIMEOUT)) != null) {
			if("Answer".equals(response.getCMD()))
				break;
		}
		if(response == null)
			throw new IOException("No response from coffee machine");
		return response;
	}
	
	public Map<String, Integer> removeCredit() throws IOException {
		if(wsClient == null)
			throw new IOException("No connection to the coffee machine");
		wsClient.send(Request.command("STORNO"));
		Response response;
		while((response = wsClient.receive(TIMEOUT)) != null) {
			if("Answer".equals(response.getCMD()))
				break;
		}
		if(response == null)
			throw new IOException("No response from coffee machine");
		if(response.get("Status") == null)
			throw new IOException("No status in response from coffee machine");
		// Only a numeric Status equal to 205 is accepted. The PLU entries returned are optional,
		// and the result is an empty map when they are absent.
		if(!(response.get("Status") instanceof Number) || ((Number)response.get("Status")).intValue() != 205)
			throw new IOException("Incorrect status: " + response.get("Status"));
		Map<String, Integer> result = new HashMap<>();
		if(response.get("PLU") != null && response.get("PLU") instanceof Map) {
			for(Entry<String, Object> e : ((Map<String, Object>)response.get("PLU")).entrySet()) {
				if(e.getValue() instanceof Number) {
					int v = ((Number)e.getValue()).intValue();
					result.put(e.getKey(), v);
				}
			}
		}
		return result;
	}

	@Override
	protected void ping() throws IOException {
		getPLUCounters();
	}

	@Override
	public void makeCoffee(String id, String params, CoffeeProcessListener processListener) throws CoffeeException {
		if(!config.isEnabled()) {
			Main.logger.debug("Coffee machine is turned off");
			return;
		}
		if(!checkConnection())
			throw new CoffeeException("No connection to the coffee machine");
		// Normalises the id so it matches the counter keys, for example "007" becomes "7"; an id
		// that is not numeric throws NumberFormatException.
		id = Integer.toString(Integer.parseInt(id)); // without leading zeroes
		Map<String, Integer> plus = new HashMap<>();
		plus.put(id, 1);
		// Default limit of 240000 ms, which is four minutes.
		long timeout = 240000;
		Map<INGRIDIENT, Integer> ingridients = new HashMap<>();
		if(params != null) {
			// For params "Water:120 Time:90", WATER is set to 120 and the timeout to 90000 ms.
			// Water is matched case-insensitively, Time case-sensitively, and any other key is
			// ignored.
			Matcher m = Pattern.compile("(\\w+):(\\d+)").matcher(params);
			while(m.find()) {
				String p = m.group(1);
				if(p.equalsIgnoreCase("Water")) {
					ingridients.put(INGRIDIENT.WATER, Integer.parseInt(m.group(2)));
				} else if(p.equals("Time")) {
					timeout = Integer.parseInt(m.group(2)) * 1000L;
				}
			}
		}
		Map<INGRIDIENT, Integer> ingridientsConsumption = new HashMap<>();
		// WATER starts at zero so that the flow-update loop has an entry to add deltas to.
		ingridientsConsumption.put(INGRIDIENT.WATER, 0);
		Map<String, Integer> pluCounters;
		try {
			// Baselines for the counters and meters are taken before credit is added, so later
			// differences reflect only this drink.
			pluCounters = getPLUCounters();
		} catch(IOException e) {
			throw new CoffeeException("Can't get initial PLU counters", e);
		}
		logger.debug("Current counters: {}", pluCounters);
		long[] meterValues;
		try {
			meterValues = fetchMeterValues(getFlowMeters());
		} catch(IOException e) {
			throw new CoffeeException("Can't fetch initial flow meters", e);
		}
		logFlowMeters(meterValues);
		try {
			addCredit(plus);
		} catch(IOException e) {
			throw new CoffeeException("Can't add credit", e);
		}
		long timeStart = System.currentTimeMillis();
		boolean started = false;
		int percents = 0;
		try {
			while(true) {
				// Wait a second
				try {
					Thread.sleep(1000);
				} catch(InterruptedException e1) {
					Thread.currentThread().interrupt();
					throw new CoffeeException("Coffee making was interrupted");
				}
				// Check counters
				{
					Map<String, Integer> newPluCounters;
					try {
						newPluCounters = getPLUCounters();
					} catch(IOException e) {
						// A failed poll skips the rest of this iteration, including the flow-meter
						// check, unless the time limit has already passed.
						if(System.currentTimeMillis() - timeStart > timeout)
							throw new CoffeeException("Time out", e);
						continue;
					}
					if(!newPluCounters.equals(pluCounters)) {
						Map<String, Integer> changes = calcPLUChanges(pluCounters, newPluCounters);
						if(!changes.isEmpty()) {
							logPluChanges(changes);
							// The drink counts as finished only when this PLU's counter rose by
							// exactly 1 since the baseline; a jump of 2 does not end the loop.
							if(changes.containsKey(id) && changes.get(id) == 1) {
								// Done
								if(ingridients.isEmpty())
									break;
								// Check ingridients consumption
								for(Entry<INGRIDIENT, Integer> in : ingridients.entrySet()) {
									if(!ingridientsConsumption.containsKey(in.getKey()))
										throw new CoffeeException("Ingridient " + in.getKey() + " wasn't consumed at all");
									int recipe = in.getValue(), actual = ingridientsConsumption.get(in.getKey());
									// Tolerance is one twentieth of the recipe. With recipe 120
									// the limit is 6: actual 113 gives 7 and throws, while actual
									// 114 passes. Using more than the recipe never fails.
									if(recipe - actual > recipe / 20)
										throw new CoffeeException("Ingridient " + in.getKey() + " consumption mismatch. Actual: " + actual + ", recipe: " + recipe);
								}
								break;
							}
						}
					}
				}
				// Check flow meters
				{
					long[] newFlowMeters;
					try {
						newFlowMeters = fetchMeterValues(getFlowMeters());
					} catch(IOException e) {
						if(System.currentTimeMillis() - timeStart > timeout)
							throw new CoffeeException("Time out", e);
						continue;
					}
					// The baseline moves only when a change is seen, so each delta is measured
					// from the last reading that changed.
					Map<Integer, Integer> flowChanges = calcMetersChanges(meterValues, newFlowMeters);
					if(!flowChanges.isEmpty()) {
						logFlowChanges(flowChanges);
						// The first movement of any meter reports 0% once, marking the start of
						// brewing.
						if(!started) {
							started = true;
							processListener.onCoffeeProgress(0);
						}
						// Flow meters changed
						// Update ingridients consumption
						for(Entry<INGRIDIENT, Integer> m : ingridientsConsumption.entrySet()) {
							// Only meter 0 maps to an ingredient; changes on meters 1 to 3 are
							// logged but not counted.
							if(flowChanges.containsKey(m.getKey().meter))
								m.setValue(m.getValue() + flowChanges.get(m.getKey().meter));
						}
						// Calculate percents
						int newPercents = calcPercents(ingridients, ingridientsConsumption);
						if(newPercents != percents) {
							processListener.onCoffeeProgress(newPercents);
							logger.debug("DIGI coffee percents: {}", newPercents);
						}
						percents = newPercents;
						// Update values
						meterValues = newFlowMeters;
					}
				}
				// Check if we timed out
				if(System.currentTimeMillis() - timeStart > timeout) {
					logger.warn("Coffee making timed out!");
					throw new CoffeeException("Time out");
				}
			}
		} finally {
			{
				StringBuilder msg = new StringBuilder("");
				for(Entry<INGRIDIENT, Integer> m : ingridientsConsumption.entrySet())
					msg.append(m.getKey().toString()).append(": ").append(m.getValue()).append(", ");
				if(msg.length() > 2)
					msg.delete(msg.length()-2, msg.length());
				logger.debug("Ingridients consumption: {}", msg);
			}
			// Tries STORNO up to three times; a success breaks out, and the third failure is
			// swallowed so it cannot hide the original outcome.
			for(int i = 0; i < 3; ++i) {
				try {
					removeCredit();
				} catch(IOException e) {
					continue;
				}
				break;
			}
		}
	}

	/**
	 * Sums the positive recipe amounts, then returns the consumption of those ingredients times
	 * 100 divided by that sum. For Water 200 with 50 consumed, the result is 25. The value is not
	 * capped at 100.
	 */
	private int calcPercents(Map<INGRIDIENT, Integer> ingridients, Map<INGRIDIENT, Integer> ingridientsConsumption) {
		if(ingridients.isEmpty())
			return 0;
		int total = 0;
		for(int v : ingridients.values()) {
			if(v > 0)
				total += v;
		}
		if(total == 0) // Only counters
			return 0;
		int p = 0;
		for(Entry<INGRIDIENT, Integer> e : ingridientsConsumption.entrySet()) {
			if(ingridients.containsKey(e.getKey()) && ingridients.get(e.getKey()) > 0)
				p += e.getValue();
		}
		return p*100/total;
	}

	private void logPluChanges(Map<String, Integer> changes) {
		StringBuilder bld = new StringBuilder("PLU changes: ");
		for(Entry<String, Integer> e : changes.entrySet())
			bld.append(e.getKey()).append(": ").append(e.getValue()).append(",");
		// Strips the trailing comma. Both callers pass only non-empty maps, so the prefix is never
		// cut.
		bld.delete(bld.length()-1, bld.length());
		logger.debug("{}", bld);
	}

	private void logFlowChanges(Map<Integer, Integer> changes) {
		StringBuilder bld = new StringBuilder("Flow changes: ");
		for(Entry<Integer, Integer> e : changes.entrySet())
			bld.append(e.getKey()).append(": ").append(e.getValue()).append(",");
		bld.delete(bld.length()-1, bld.length());
		logger.debug("{}", bld);
	}

	private void logFlowMeters(long[] meterValues) {
		StringBuilder bld = new StringBuilder("Flow meters: ");
		for(int i = 0; i < meterValues.length; ++i)
			bld.append(meterValues[i]).append(",");
		bld.delete(bld.length()-1, bld.length());
		logger.debug("{}", bld);
	}

	/**
	 * Needs at least 31 bytes, since the last field spans bytes 29 and 30. It reads four
	 * big-endian unsigned values: 4 bytes at offset 0, 4 at offset 4, 2 at offset 16 and 2 at
	 * offset 29.
	 */
	private static long[] fetchMeterValues(byte[] meters) throws IOException {
		long[] meterValues = new long[4];
		if(meters == null || meters.length < 31)
			throw new IOException("Incorrect meters values");
		meterValues[0] = fromBytes(meters, 0, 4);
		meterValues[1] = fromBytes(meters, 4, 4);
		meterValues[2] = fromBytes(meters, 16, 2);
		meterValues[3] = fromBytes(meters, 29, 2);
		return meterValues;
	}

	/**
	 * Lists keys that are new or have changed, with missing old values taken as 0; keys present
	 * only in old are ignored. Old {7:10} and new {7:11, 8:1} give {7:1, 8:1}.
	 */
	private static Map<String, Integer> calcPLUChanges(Map<String, Integer> old, Map<String, Integer> neu) {
		Map<String, Integer> result = new HashMap<>();
		for(Entry<String, Integer> e : neu.entrySet()) {
			if(old.containsKey(e.getKey()) && e.getValue().equals(old.get(e.getKey())))
				continue;
			result.put(e.getKey(), e.getValue() - old.getOrDefault(e.getKey(), 0));
		}
		return result;
	}

	/**
	 * Stores each non-zero difference by meter index, narrowed to int.
	 */
	private static Map<Integer, Integer> calcMetersChanges(long[] old, long[] neu) {
		Map<Integer, Integer> result = new HashMap<>();
		for(int i = 0; i < Math.min(old.length, neu.length); ++i) {
			if(old[i] != neu[i])
				result.put(i, (int)(neu[i] - old[i]));
		}
		return result;
	}
	
	/**
	 * Big-endian and unsigned: bytes 0x01 0x02 give 258.
	 */
	private static long fromBytes(byte[] array, int pos, int len) {
		long v = 0;
		for(int i = 0; i < len; ++i) {
			v <<= 8;
			v |= (array[pos+i] & 0xFF);
		}
		return v;
	}
	
	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DigiCoffeePanel();
	}
	
	public class DigiCoffeePanel extends DeviceConfigPanel {

		private static final long serialVersionUID = 1L;
		private JTextField tfURL;
		private JCheckBox isNewProtocolDigi;
		private CoffeeMaker.TelemetryConfigPanel panelTelemetry;

		public DigiCoffeePanel() {
			super(new MigLayout(""));
			add(new JLabel(Configurator.getString("captions.coffee_url")), "wrap");
			tfURL = new JTextField(40);
			add(tfURL, "wrap 0, push");
			isNewProtocolDigi = new JCheckBox(Configurator.getString("captions.coffee.new.digi"));
			add(isNewProtocolDigi, "wrap 0, push");
			// Fills the fields from the current configuration when there is one; otherwise the
			// telemetry panel receives null.
			if(DIGICoffee.this.config != null) {
				if(DIGICoffee.this.config.getUrl() != null)
					tfURL.setText(DIGICoffee.this.config.getUrl());
				isNewProtocolDigi.setSelected(DIGICoffee.this.config.isNewDigi());
			}
			panelTelemetry = new CoffeeMaker.TelemetryConfigPanel(DIGICoffee.this.config == null ? null : DIGICoffee.this.config.getTelemetry());
			add(panelTelemetry, "wrap, grow, w 700");
		}
		
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// A blank URL is rejected before any setter runs, so the target configuration is left
			// unchanged on that error.
			if(tfURL.getText().trim().isEmpty())
				throw new ConfigurationException(Configurator.getString("msg.enter_url"));
			((XmlCoffeMachine)config).setUrl(tfURL.getText().trim());
			((XmlCoffeMachine)config).setNewDigi(isNewProtocolDigi.isSelected());
			panelTelemetry.saveChanges((XmlCoffeMachine) config);
		}

		@Override
		public void applyDetectedSettings(Object config) {
			
		}
		
	}

	@Override
	public ControllerStatus getControllerStatus() {
		// Fixed statuses; this driver does not probe a controller or router.
		return ControllerStatus.works;
	}

	@Override
	public RouterStatus getRouterStatus() {
		return RouterStatus.works;
	}
	
}
