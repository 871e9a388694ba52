/*
 * Empty marker interface with no methods; implementing it only gives classes a common type.
 */
package net.garvetra.tso.dto;

public interface SearchedItem{

}
