/*
 * Marker type for the entries held in an order's item list.
 */
package net.garvetra.tso.ui.screens.models.orders;

public interface OrderItem {
}
