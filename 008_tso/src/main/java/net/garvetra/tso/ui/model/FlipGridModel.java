/*
 * Combines the paging and dynamic-items contracts into one model type, adding no members.
 */
package net.garvetra.tso.ui.model;

public interface FlipGridModel extends UiModel, PagingModel, DynamicItemsModel {
}
