package net.garvetra.tso.core;

import java.util.Set;

import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.ItemsSet;

/**
 * Item dispense listener.
 */
public interface ItemDispenseListener {

    /**
     * Called with the dispenser types the coming dispense will use. Each type appears at most once
     * because they come as a Set.
     */
    void beforeDispense(Set<VendingManager.DispenserType> types);

    /**
     * Beginning* of dispensing item to customer
     * @param item Item will be dispensed
     * @param index  Start index from 0
     * @param count  Total count of dispensing items
     */
    void itemDispensing(DtoShopItem item, int index, int count, VendingManager.DispenserType type);

    /**
     * Periodically progress report
     */
    void dispensingProgress(VendingManager.DispenserType type, int step);

    /**
     * End* of dispensing item to customer
     * @param item Item will be dispensed
     * @param success Final result
     */
    void itemDispensed(DtoShopItem item, VendingManager.DispenserType type, String statusMessage, boolean success);

    /**
     * All items dispensed.
     * @param purchasedItems List of items will purchased.
     */
    void dispensingComplete(ItemsSet purchasedItems);
}
