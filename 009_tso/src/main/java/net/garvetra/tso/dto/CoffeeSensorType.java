/*
 * Kinds of coffee machine sensor readings, used as the type of each CoffeeSensorValue.
 */
package net.garvetra.tso.dto;

public enum CoffeeSensorType
{
    COFFEE,
    COFFEE_LEFT,
    COFFEE_RIGHT,
    WATER,
    MILK,
    CACAO,
    TEMPERATURE,
    DRAINING,
    TRASH_FULLNESS,
    GLASS_COUNT,
    GLASS_COUNT_200,
    GLASS_COUNT_300,
    CUP_EXISTS;
}
