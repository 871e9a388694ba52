/*
 * Holds a randomizer's target amount, the chosen items mapped to their counts, and a size value
 * between screen visits.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.garvetra.tso.dto.DtoShopItemDetails;

public class RandomizerContext implements ScreenContext {
    private BigDecimal amount = BigDecimal.ZERO;
    private Map<DtoShopItemDetails, Integer> basket = new HashMap<>();
    /**
     * Starts at -1 with the no-argument constructor, together with an amount of zero and an empty
     * map; the other constructor keeps the given map instance.
     */
    private int size = -1;

    public RandomizerContext() {
    }

    public RandomizerContext(BigDecimal amount,
                             Map<DtoShopItemDetails, Integer> basket,
                             int size) {
        this.amount = amount;
        this.basket = basket;
        this.size = size;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Map<DtoShopItemDetails, Integer> getBasket() {
        return basket;
    }

    public int getSize() {
        return size;
    }
}
