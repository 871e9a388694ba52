package net.garvetra.tso.dto;

/**
 * Interface to mark items dealing with search
 */
public interface SearchCategory {
}
