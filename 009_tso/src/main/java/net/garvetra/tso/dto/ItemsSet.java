/*
 * Keeps a list of units to dispense, one entry per unit, and each entry can later be bound to a
 * machine position and a product code. Items enter without a position. addItemPosition fills the
 * first free entry with a matching id, and getItemsSet and getProductCodes read the entries back,
 * grouped by item or filtered by id.
 */
package net.garvetra.tso.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.garvetra.tso.core.VendingManager;

public class ItemsSet {
	private static final long serialVersionUID = 1L;
	
	private List<DispensingItem> items = new ArrayList<>();
	
	public ItemsSet() {
	}
	
	/**
	 * Copies the list but shares the entries, so positions set through the copy also show in the
	 * original.
	 */
	public ItemsSet(ItemsSet set) {
		items.addAll(set.items);
	}
	
	public void addItem(DtoShopItem item) {
		items.add(new DispensingItem(item, null, null) );
	}
	
	public void addItem(DtoShopItem item, BigDecimal quantity) {
		// Adds one entry per whole unit and drops the fractional part, so 2.7 adds two entries and
		// a zero or negative quantity adds none.
		for (int i=0; i < quantity.intValue(); i++) {
			items.add(new DispensingItem(item, null, null) );
		}
	}
	
	public void removeItem(DispensingItem item) {
		items.remove(item);
	}
	
	public void clear() {
		items.clear();
	}
	
	/**
	 * Returns null only when the set is empty; an out-of-range index on a non-empty set still
	 * throws.
	 */
	public DispensingItem get(int i) {
		if (!items.isEmpty()) {
			return items.get(i);	
		}
		return null;		
	}
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public int size() {
		return items.size();
	}
	
	public List<DispensingItem> getAll() {
		return Collections.unmodifiableList(items);
	}
	
	public Set<Map.Entry<DtoShopItem, BigDecimal>> getItemsSet() {
		// Counts entries per item using DtoShopItem equality; for example, three entries of one
		// item give a count of 3.
		Map<DtoShopItem, BigDecimal> result = new HashMap<>();
		for (DispensingItem i: items) {
			if (result.containsKey(i.item)) {
				result.put(i.item, result.get(i.item).add(BigDecimal.ONE) );
			}
			else {
				result.put(i.item, BigDecimal.ONE);
			}
		}
		return result.entrySet();
	}
	
	public void addItemPosition(DtoShopItem item, VendingManager.ItemPosition position, String productCode) {
		for (DispensingItem i: items) {
			// Entries are matched by id, and each call binds at most one entry, so an item added
			// twice needs two calls.
			if (i.item.getId().equals(item.getId() ) && i.position == null) {
				i.position = position; i.code = productCode;
				break;
			}
		}	
	}
	
	public List<String> getProductCodes(DtoShopItem item){
		List<String> result = new ArrayList<>();
		for (DispensingItem i: items) {
			if (i.item.getId().equals(item.getId() ) && i.code != null) {
				result.add(i.code);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "ItemsSet [items=" + items + "]";
	}
	
	public static class DispensingItem {
		private DtoShopItem item;
		private VendingManager.ItemPosition position;
		private String code;
		
		public DispensingItem(DtoShopItem item, VendingManager.ItemPosition position, String code) {
			super();
			this.item = item;
			this.position = position;
			this.code = code;
		}

		public DtoShopItem getItem() {
			return item;
		}

		public VendingManager.ItemPosition getPosition() {
			return position;
		}

		public String getCode() {
			return code;
		}

		@Override
		public String toString() {
			return "DispensingItem [item=" + item + ", position=" + position + ", code=" + code + "]";
		}
	}
}
