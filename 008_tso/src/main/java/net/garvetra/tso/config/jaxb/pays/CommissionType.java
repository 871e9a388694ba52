/*
 * Names the two commission kinds; the constant names are lower-case as written.
 */
package net.garvetra.tso.config.jaxb.pays;

public enum CommissionType {
  relative,
  fixed
}
