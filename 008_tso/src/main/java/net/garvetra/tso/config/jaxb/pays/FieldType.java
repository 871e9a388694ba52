/*
 * Kinds of provider input field, matched by exact name from the field type attribute.
 */
package net.garvetra.tso.config.jaxb.pays;

public enum FieldType {
  digits,
  text,
  select,
  amount
}
