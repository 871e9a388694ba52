/*
 * Holds the ordered list of actions edited in the flow view and the currently selected one, and
 * notifies registered listeners after each change. Editing calls work on the selection: they
 * change the selected action and fire data listeners, and calls that change order or selection
 * also fire selection listeners. saveScenario turns the list into a compact byte stream that
 * records only values differing from earlier actions, and returns it as Base64. decodeScenario
 * reverses that encoding, and loadScenario installs the decoded list. The constructor publishes
 * the object through the static instance field, which other views read, so it must be built before
 * them.
 */
package net.garvetra.tso.bonamap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.ActionsSet;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.Section;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.Target;
import net.garvetra.tso.utils.HexUtils;

public class FlowModel {

	public static interface ActionChangedListener {
		public void actionChanged();
	}
	
	private List<ActionsSet> actions = new ArrayList<>();
	private ActionsSet selected;
	
	/**
	 * Set by the constructor, so it refers to the most recently built FlowModel; FlowPanel reads
	 * it in its own constructor.
	 */
	public static FlowModel instance;
	
	/**
	 * These are sets, so adding the same listener object twice registers it only once; the order
	 * in which listeners are called is not fixed.
	 */
	private Set<ActionChangedListener> dataListeners = new HashSet<>();
	private Set<ActionChangedListener> selectionListeners = new HashSet<>();
	
	public FlowModel() {
		instance = this;
	}
	
	public List<ActionsSet> getActions() {
		return actions;
	}
	public void setActions(List<ActionsSet> actions) {
		this.actions = actions;
	}
	
	public void addChangeListener(ActionChangedListener l) {
		dataListeners.add(l);
	}
	public void addSelectionListener(ActionChangedListener l) {
		selectionListeners.add(l);
	}

	public ActionsSet getSelected() {
		return selected;
	}
	/**
	 * Passing null clears the selection; selection listeners fire even when the value is
	 * unchanged.
	 */
	public void setSelected(ActionsSet action) {
		this.selected = action;
		fireSelectionChanged();
	}
	
	public void setTime(int time) {
		selected.setTime(time);
		fireDataChanged();
	}
	
	/**
	 * The appended action becomes the selection directly, not through setSelected, so data
	 * listeners see the new list before selection listeners run.
	 */
	public void addAction(ActionsSet action) {
		actions.add(action);
		selected = action;
		fireDataChanged();
		fireSelectionChanged();
	}
	
	private void fireDataChanged() {
		for(ActionChangedListener l: dataListeners) {
			l.actionChanged();
		}
	}

	public void setSection(Section section) {
		if(selected!=null) {
			selected.setSection(section);
			fireDataChanged();
		}
	}
	
	private void fireSelectionChanged() {
		for(ActionChangedListener l: selectionListeners) {
			l.actionChanged();
		}
	}
	/**
	 * Does nothing when no action is selected.
	 */
	public void setValue(Target target, Object value) {
		if(selected==null) {
			return;
		}
		selected.set(target, value);
		fireDataChanged();
	}
	
	/**
	 * Swaps the selected action with the one before it. Nothing happens at the head of the list or
	 * when indexOf returns -1. The selected object stays the same and only its position changes,
	 * e.g. [A,B,C] with C selected becomes [A,C,B].
	 */
	public void moveLeft() {
		if(selected==null) {
			return;
		}
		int ind = actions.indexOf(selected);
		if(ind<=0) {
			return;
		}
		ActionsSet tmp = actions.get(ind);
		actions.set(ind, actions.get(ind-1));
		actions.set(ind-1, tmp);
		fireDataChanged();
		fireSelectionChanged();
	}
	
	/**
	 * Mirror of moveLeft: swaps the selected action with the next one and stops when it is already
	 * last.
	 */
	public void moveRight() {
		if(selected==null) {
			return;
		}
		int ind = actions.indexOf(selected);
		if(ind>=actions.size()-1) {
			return;
		}
		ActionsSet tmp = actions.get(ind);
		actions.set(ind, actions.get(ind+1));
		actions.set(ind+1, tmp);
		fireDataChanged();
		fireSelectionChanged();
	}
	
	public void deleteSelected() {
		if(selected==null) {
			return;
		}
		actions.remove(selected);
		selected = null;
		fireDataChanged();
		fireSelectionChanged();
	}
	
	/**
	 * Slot i maps bit i+1 of an action's bitmap to a target, and bit 0 is kept for the section.
	 * Only the first six slots are filled, and this order fixes the order of the value bytes in
	 * the stream.
	 */
	private static Target[] bitmapBits = new Target[8];
	static {
		bitmapBits[0] = Target.SCREW;
		bitmapBits[1] = Target.SCREW_SPEED;
		bitmapBits[2] = Target.MIXER;
		bitmapBits[3] = Target.MIXER_SPEED;
		bitmapBits[4] = Target.PUMP;
		bitmapBits[5] = Target.WATER_SPEED;
	}
	
	/**
	 * Each action is written as a bitmap (one byte, or two once it reaches 0x80), then the time as
	 * two little-endian bytes, then a section byte when bit 0 is set, then one byte per changed
	 * target in bitmapBits order. A value counts as changed when it differs from the last value
	 * seen for that target in earlier actions, so the first action writes every non-null target.
	 */
	public String saveScenario() {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		Map<Target, Object> lastValues = new HashMap<>();
		Map<Target, Object> changes = new HashMap<>();
		Section lastSection = null;
		
		for(ActionsSet action : actions) {
			// An action without a section is selected before the exception is thrown, so the views
			// highlight the one the user must complete.
			if(action.getSection()==null) {
				selected = action;
				fireSelectionChanged();
				throw new IllegalArgumentException(Constructor.getString("msg.select_section"));
			}
			changes.clear();
			System.out.println("Section: "+action.getSection());
			for(Target t : Target.values()) {
				Object oldValue = lastValues.get(t);
				Object newValue = action.get(t);
				if(!Objects.equals(oldValue, newValue)) {
					System.out.println(t.name()+": "+oldValue+" -> "+newValue);
					changes.put(t, newValue);
					lastValues.put(t, newValue);
				}
			}
			int bitmap = 0;
			if(lastSection!=action.getSection()) {
				bitmap |= 1;
			}
			// encode changed values
			for(int i=0; i<bitmapBits.length; i++) {
				if(changes.containsKey(bitmapBits[i])) {
					// 2<<i sets bit i+1: SCREW gives 0x02 and WATER_SPEED gives 0x40, so a section
					// change plus both gives 0x01|0x02|0x40 = 0x43.
					bitmap |= (2<<i);
				}
			}
			// Values from 0x80 up are split into the low seven bits with the 0x80 flag, followed
			// by the rest shifted down by seven. For example, 0x81 is written as 0x81, 0x01, and
			// decodeScenario reads that back as 1 | (1<<7).
			if(bitmap>=0x80) {
				result.write((bitmap&0x7f)|0x80);
				result.write(bitmap>>7);
			} else {
				result.write(bitmap&0x7f);
			}
			// Only the low 16 bits of the time are kept: 1500 (0x05DC) is written as 0xDC, 0x05.
			result.write(action.getTime()&0xff);
			result.write((action.getTime()>>8)&0xff);
			if((bitmap&1)!=0) {
				result.write(action.getSection().getValue());
			}
			for(int i=0; i<bitmapBits.length; i++) {
				if(changes.containsKey(bitmapBits[i])) {
					Target t = bitmapBits[i];
					Object value = changes.get(t);
					// A target that changed back to null is written as its default value, since
					// the stream has no marker for null.
					if(value==null) {
						value = t.getDefaultValue();
					}
					switch(t.getValueType()) {
					case INTEGER:
					case PERCENTS:
						// Only the low eight bits are kept, so 300 is stored as 44.
						result.write(((Integer)value)&0xff);
						break;
					case BOOLEAN:
						result.write(((Boolean)value)?1:0);
						break;
					case ENUM:
						// encoded as byte, lower 8 bit
						try {
							// Reflection calls the enum's getValue() and stores its low byte;
							// decodeScenario finds the constant again through the static
							// fromValue(int).
							result.write(((Integer)t.getEnumClass().getMethod("getValue").invoke(value))&0xff);
						} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
							// not possible
							e.printStackTrace();
							throw new IllegalArgumentException("Internal error: "+e.getMessage());
						}
						break;
					default:
						// can't be
						break;
					}
				}
			}
		}
		System.out.println(HexUtils.toHex(result.toByteArray()));
		// The raw bytes are Base64-encoded, so the returned string holds only ASCII characters.
		return new String(Base64.getEncoder().encode(result.toByteArray()));
	}

	/**
	 * Decode scenario from base64 string
	 * 
	 * @param encoded
	 * @return list of actions decoded from string
	 * @throws IllegalArgumentException
	 *             on any kind of error
	 */
	public static List<ActionsSet> decodeScenario(String encoded) throws IllegalArgumentException {
		List<ActionsSet> result = new ArrayList<>();
		byte[] data;
		int pos;
		ActionsSet lastAction;
		
		try {
			data = Base64.getDecoder().decode(encoded);
			lastAction = null;
			pos = 0;
		} catch(IllegalArgumentException e) {
			// base64 decode error
			throw new IllegalArgumentException(Constructor.getString("msg.scenario_load_error.base64"), e);
		}
		try {
			while(pos < data.length) {
				// Each action starts as a copy of the previous one, so targets missing from the
				// bitmap keep their earlier values, matching the deltas written by saveScenario.
				ActionsSet action = lastAction == null? new ActionsSet() : new ActionsSet(lastAction);
				int bitmap = data[pos]&0x7f;
				if((data[pos]&0x80)!=0) {
					pos++;
					bitmap |= (data[pos]&0xff)<<7;
				}
				pos++;
				// The first action has nothing to inherit a section from, so its record must carry
				// one.
				if((bitmap&1)==0 && lastAction==null) {
					throw new IllegalArgumentException("Internal error: section is not set for first action");
				}
				// Rebuilds the little-endian time written by saveScenario, e.g. 0xDC, 0x05 gives
				// 1500.
				int time = (data[pos]&0xff) | ((data[pos + 1]&0xff)<<8);
				action.setTime(time);
				pos += 2;
				if((bitmap&1)!=0) {
					action.setSection(Section.fromValue(data[pos]&0xff));
					pos++;
				}
				for(int i = 0; i < bitmapBits.length; i++) {
					if((bitmap&(2<<i))!=0) {
						Target t = bitmapBits[i];
						Object value = null;
						switch(t.getValueType()) {
						case INTEGER:
						case PERCENTS:
							value = data[pos]&0xff;
							break;
						case BOOLEAN:
							value = data[pos]!=0;
							break;
						case ENUM:
							try {
								value = t.getEnumClass().getMethod("fromValue", int.class).invoke(null, data[pos]&0xff);
							} catch(IllegalAccessException |IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
								// can't be
								throw new IllegalArgumentException("Internal error", e);
							}
							break;
						default:
							// can't be, it's internal error
							throw new IllegalArgumentException("Incorrect value type");
						}
						pos++;
						action.set(t, value);
					}
				}
				lastAction = action;
				result.add(action);
			}
			return result;
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Incomplete encoded data", e);
		}
	}
	
	/**
	 * Load scenario from base64 escaped string
	 * @param encoded
	 * @throws IllegalArgumentException on any kind of error
	 */
	public void loadScenario(String encoded) throws IllegalArgumentException {
		try {
			// The current list is replaced only when decoding succeeds, and the selection is
			// cleared because it pointed into the old list.
			actions = decodeScenario(encoded);
			selected = null;
			fireDataChanged();
			fireSelectionChanged();
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException(Constructor.getString("msg.scenario_load_error.underrun", e));
		}
	}
}
