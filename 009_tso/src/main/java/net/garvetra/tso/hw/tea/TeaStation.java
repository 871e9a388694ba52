package net.garvetra.tso.hw.tea;

import java.util.List;

import net.garvetra.tso.hw.DeviceNotFoundException;

/**
 * <p>
 *  This interface describes any serial-attached tea
 *  station that would be used for brewing any plain
 *  or flavoured hot drink into the mug. As there
 *  may be various options from using dc pumps, syringes or peristaltic
 *  pumps, this interface is abstracted from the real hardware.
 * </p>
 */
public interface TeaStation {
    /**
     * Reported by getState(). The emulator always reports READY.
     */
    enum State {
        READY, HEATING, NO_LINK, ERROR
    }

    /**
     * <p>
     *  Get current state of the station.
     * </p>
     *
     * @return state of the station.
     */
    State getState();

    /**
     * <p>
     *  Each station may provide some error code event. Return this
     *  error string via this method, so application can display
     *  it to other parts of operator interface.
     * </p>
     *
     * @return last error string
     */
    String getLastError();

    /**
     * <p>
     *  This method should open a communication port to
     *  the tea station.
     * </p>
     *
     * @throws DeviceNotFoundException in case if it was impossible
     *  to detect the station or to open its port.
     */
    void open() throws DeviceNotFoundException;

    /**
     * <p>
     *  Close communication port, so other application
     *  may receive access to the serial host.
     * </p>
     */
    void close();

    /**
     * <p>
     *  Get heater temperature, going to read from hardware
     *  every time this method is called.
     * </p>
     *
     * @return temperature of the heater.
     */
    int getHeaterTemperature();

    /**
     * <p>
     *  Set up heater temperature, send it to the hardware
     *  and <strong>remember it</strong> for further
     *  use in {@link #getHeaterTemperature()} calls.
     * </p>
     *
     * @param temp temperature to keep water by heater.
     */
    void setHeaterTemperature(int temp);

    /**
     * <p>
     *  Put station into service mode so all channels
     *  are disabled until service mode is turned off.
     * </p>
     *
     * @param enable service mode on/off.
     */
    void enterService(boolean enable);

    /**
     * <p>
     *  Start calibration procedure on a specified channel,
     *  pumping specific amount of water (in millilitres)
     *  and returning hardware to the normal mode.
     * </p>
     * <p>
     *  User of this procedure should manually get the channel
     *  into calibrated mode (i.e. measure water with scales)
     * </p>
     *
     * @param channel number of the channel
     * @param ml      millilitres to pump for calibration.
     */
    void startCalibration(int channel, int ml);

    /**
     * <p>
     *  Set up calibration rate for specified channel
     *  and send it to the hardware.
     * </p>
     *
     * @param channel number of the channel.
     * @param rate    calibration rate of the channel.
     */
    void setCalibration(int channel, double rate);

    /**
     * <p>
     *  Pump some water into heater to clean it from any particles
     *  or unusual material.
     * </p>
     *
     * @param channel number of the channel.
     * @param blows   how many times to flush the channel.
     */
    void flush(int channel, int blows);

    /**
     * Dispenses each ingredient's volume from its channel. TeaException is declared for failures
     * during the brew. The emulator treats volumes as millilitres and channels as 1 to 10.
     */
    void makeTea(List<TeaIngridient> ingridients)
            throws TeaException;

    /**
     * Human-readable model name. The emulator returns "Emulation".
     */
    String getModel();

    /**
     * Holds one channel and volume pair for makeTea, fixed at construction. Neither value is
     * range-checked here, so drivers must reject bad channels or volumes themselves.
     */
    class TeaIngridient {
        private int channel;
        private int volume;

        public TeaIngridient(int channel, int volume) {
            this.channel = channel;
            this.volume = volume;
        }

        public int getChannel() {
            return channel;
        }

        public int getVolume() {
            return volume;
        }
    }

    /**
     * Raised by makeTea. The message should be fit to show to an operator.
     */
    class TeaException extends Exception {
        public TeaException(String message) {
            super(message);
        }

        public TeaException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
