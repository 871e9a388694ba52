/*
 * Holds one sensor reading as an immutable value: identity, sensor type and name, the reported
 * value beside its raw value, a min/max pair, and validity and calibration flags. Every field is
 * set once by the constructor and only read through getters.
 */
package net.garvetra.tso.dto;

public class CoffeeSensorValue
{
    private int id;
    private CoffeeSensorType type;
    private String name;
    private int value;
    private int rawValue;
    private int min;
    private int max;
    private boolean valid;
    private boolean calibrated;

    /**
     * Arguments are stored as given; nothing checks that min is not above max or that value lies
     * between them.
     */
    public CoffeeSensorValue(int id, CoffeeSensorType type, String name, int value, int rawValue, int min, int max, boolean valid, boolean calibrated)
    {
        this.id = id;
        this.type = type;
        this.name = name;
        this.value = value;
        this.rawValue = rawValue;
        this.min = min;
        this.max = max;
        this.valid = valid;
        this.calibrated = calibrated;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getValue()
    {
        return value;
    }

    public int getRawValue()
    {
        return rawValue;
    }

    public int getMin()
    {
        return min;
    }

    public int getMax()
    {
        return max;
    }

    public boolean isValid()
    {
        return valid;
    }

    public CoffeeSensorType getType()
    {
        return type;
    }

    public boolean isCalibrated()
    {
        return calibrated;
    }

    @Override
    public String toString()
    {
        // Lists every field, for logging.
        return "CoffeeSensorValue [id=" + id + ", type=" + type + ", name=" + name + ", value=" + value + ", rawValue=" + rawValue + ", min=" + min + ", max=" + max + ", valid=" + valid + ", calibrated="
                + calibrated + "]";
    }
}
