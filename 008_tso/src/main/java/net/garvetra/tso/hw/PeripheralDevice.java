package net.garvetra.tso.hw;

/**
 * For peripheral devices classes
 */
public interface PeripheralDevice {
	
	/**
	 * Каждым устройством, наследником PeripheralDevice необходимо перекрыть этот метод.
	 */
	public String getModelName();
}
