/*
 * Runs the tea station service screen: its buttons and panel models start flush, calibration,
 * save, boiler temperature and service mode calls on the manager. Every call goes through runTask,
 * which starts a ServiceThread that takes a fair lock and sets the shared servicing flag on the
 * Swing thread. That thread also disables the calibrate and save buttons, runs the call, then
 * restores them, runs an optional follow-up step and shows the manager's last error. The flush and
 * retries models listen to the servicing model, so their cloned buttons are disabled while a call
 * runs. Back navigation is blocked while a call runs.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import net.garvetra.tso.core.TeaStationManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

@UiTsoPanel("screen.service.tea_station")
public class ServiceTeaStationScreen
    extends BaseScreen<ServiceMenuContext>
    implements DeniedBannerScreen, DeniedGoHomeByTimer
{
    @UiPanelComponent(id = "label.return.back")
    private UiLabel labelBack;

    @UiPanelComponent(id = "btn.volume_minus")
    private UiButton btnVolumeMinus;
    @UiPanelComponent(id = "btn.volume_plus")
    private UiButton btnVolumePlus;

    @UiPanelComponent(id = "btn.calibration_minus")
    private UiButton btnCalibrationMinus;
    @UiPanelComponent(id = "btn.calibration_plus")
    private UiButton btnCalibrationPlus;

    @UiPanelComponent(id = "btn.calibrate")
    private UiButton btnCalibrate;
    @UiPanelComponent(id = "btn.save_calibration")
    private UiButton btnSaveCalibration;

    @UiPanelComponent(id = "label.last_error")
    private UiLabel labelLastError;

    @UiPanelComponent(id = "label.temperature")
    private UiLabel labelTemperature;

    @UiModel("service.tea_station.flush.retries")
    private TeaStationFlushRetriesModel retriesModel;

    @UiModel("service.tea_station.flush")
    private TeaStationFlushModel flushModel;

    @UiModel("service.tea_station")
    private TeaStationModel serviceModel;

    @UiModel("service.tea_station.volume")
    private VolumeModel volumeModel;

    @UiModel("service.tea_station.calibration")
    private CalibrationModel calibrationModel;

    @UiModel("service.tea_station.calibration_channel")
    private TeaStationCalibrationChannelModel calibrationChannelModel;

    @UiAutowire
    private TeaStationManager teaStationManager;

    private int calibratingChannel;

    private Lock taskLock = new ReentrantLock(true);

    private int temperature;

    public ServiceTeaStationScreen() {
        super(TsoScreen.teaStationService);

        inactivityGoHomePeriod = 0;

        // The back label only navigates when no device call is running, so the screen cannot be
        // left in the middle of a call.
        labelBack.addActionListener(event -> {
            if ( !serviceModel.servicing) {
                navigator.navigateBack();
            }
        });

        // The cloned flush buttons read this listener when they are clicked, so it only has to be
        // set before the first click. The action command is the 0-based button index and
        // retriesModel.selected is 0-based, so both get +1. For example, clicking button "3" with
        // the second retries button selected calls flush(3, 2).
        flushModel.flushListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runTask(() -> teaStationManager.flush(Integer.parseInt(
                                e.getActionCommand()) + 1, retriesModel.selected + 1), null);
            }
        };

        btnVolumeMinus.addActionListener(event -> volumeModel.dec());
        btnVolumePlus.addActionListener(event -> volumeModel.inc());

        btnCalibrationMinus.addActionListener(event -> calibrationModel.dec());
        btnCalibrationPlus.addActionListener(event -> calibrationModel.inc());

        // The calibration value is kept in tenths. A volume of 15 is set to 150, which is shown as
        // "15.0". The channel is stored in a field so that Save uses the channel that was
        // calibrated, even if the channel selection changes afterwards.
        btnCalibrate.addActionListener(event -> {
            calibrationModel.set(volumeModel.volume * 10);
            calibratingChannel = calibrationChannelModel.selected + 1;
            // The follow-up step runs after ServiceThread restores the buttons, so its setEnabled
            // calls win. Calibrate stays disabled and Save becomes enabled until the calibration
            // is saved.
            runTask(() -> teaStationManager.calibrate(calibratingChannel, volumeModel.volume), () -> {
                btnCalibrate.setEnabled(false);
                btnSaveCalibration.setEnabled(true);
            });
        });

        // The value is converted back from tenths, so 153 is saved as 15.3 for the channel
        // captured by the last Calibrate press. Afterwards the buttons return to their initial
        // state.
        btnSaveCalibration.addActionListener(event -> runTask(() -> teaStationManager.saveCalibration(calibratingChannel,
            calibrationModel.volume / 10.0), () ->
        {
            btnCalibrate.setEnabled(true);
            btnSaveCalibration.setEnabled(false);
        }));
    }

    /**
     * Each call starts its own daemon thread; the shared fair lock makes the device tasks run one at
     * a time, in the order the threads reach the lock.
     */
    private void runTask(Runnable task, Runnable after) {
        // The thread is not joined, so runTask returns at once and the caller never sees the
        // result or a failure.
        ServiceThread t = new ServiceThread(task, after);
        t.start();
    }

    @Override
    public void showScreen(ServiceMenuContext context) {
        super.showScreen(context);

        // Each time the screen is shown, the buttons and selections are reset to their first
        // state: Calibrate enabled, Save disabled, retries 1 and channel 1.
        btnCalibrate.setEnabled(true);
        btnSaveCalibration.setEnabled(false);
        retriesModel.select(0);
        calibrationChannelModel.select(0);

        // get boiler temperature
        runTask(() -> temperature = teaStationManager.getBoilerTemp(),
            () -> labelTemperature.setText(Integer.toString(temperature) + " °C"));

        // enter into service mode
        runTask(() -> teaStationManager.enterService(), null);
    }

    @Override
    public void leaveScreen() {
        // leave from service mode
        runTask(() -> teaStationManager.leaveService(), null);

        super.leaveScreen();
    }

    @Override
    public ServiceMenuContext getCurrentContext() {
        return null;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    /**
     * The task runs on this daemon thread, and every Swing change is made through invokeAndWait on
     * the Swing thread.
     */
    private class ServiceThread extends Thread {
        private Runnable task;
        private Runnable after;

        private ServiceThread(Runnable task, Runnable after) {
            super();
            setDaemon(true);
            this.task = task;
            this.after = after;
        }

        @Override
        public void run() {
            try {
                // The thread waits at most 10 seconds for earlier tasks to finish. If it times out
                // or is interrupted, the task and its follow-up step are dropped without any
                // message.
                if ( !taskLock.tryLock(10, TimeUnit.SECONDS)) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }

            try {
                // These flags hold the buttons' enabled state from before the task. They are
                // written in one Swing-thread lambda and read in another, so they can be restored
                // afterwards.
                final AtomicBoolean bCalibrate = new AtomicBoolean();
                final AtomicBoolean bSaveCalibration = new AtomicBoolean();

                try {
                    // The worker blocks until the buttons are disabled. If this step fails, the
                    // task still runs with the buttons left as they were.
                    SwingUtilities.invokeAndWait(() -> {
                        serviceModel.setServicing(true);
                        bCalibrate.set(btnCalibrate.isEnabled());
                        bSaveCalibration.set(btnSaveCalibration.isEnabled());
                        btnCalibrate.setEnabled(false);
                        btnSaveCalibration.setEnabled(false);
                    });
                } catch (InvocationTargetException | InterruptedException e) {
                    // can't disable
                }
                // The finally block clears the servicing flag and restores the buttons even when
                // the task throws.
                try {
                    task.run();
                } finally {
                    try {
                        SwingUtilities.invokeAndWait(() -> {
                            serviceModel.setServicing(false);
                            btnCalibrate.setEnabled(bCalibrate.get());
                            btnSaveCalibration.setEnabled(bSaveCalibration.get());
                            if (after != null) {
                                after.run();
                            }
                            // The last error is read after every task, including those without a
                            // follow-up step, so the label always shows the latest device status.
                            labelLastError.setText(teaStationManager.getLastError());
                        });
                    } catch (InvocationTargetException | InterruptedException e) {
                        // ignore
                    }
                }
            } finally {
                // The unlock sits in the outer finally, which is only reached after tryLock has
                // succeeded, so the thread only unlocks a lock it holds.
                taskLock.unlock();
            }
        }
    }

    @UiModel("service.tea_station")
    public static class TeaStationModel
        extends DefaultUiModel
    {
        /**
         * The flag is read directly by the screen and by the flush and retries models to enable or
         * disable their buttons.
         */
        private volatile boolean servicing;

        public TeaStationModel() {
        }

        public void setServicing(boolean servicing) {
            this.servicing = servicing;
            // CHANGED_STATE is forwarded by the flush and retries models, so their buttons refresh
            // whenever servicing starts or stops.
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        }
    }

    @UiModel("service.tea_station.flush")
    public static class TeaStationFlushModel extends DefaultUiModel
        implements ComponentsCloningModel, ModelDataListener
    {
        private ServiceTeaStationScreen.TeaStationModel serviceModel;
        private ActionListener flushListener;

        public TeaStationFlushModel(ServiceTeaStationScreen.TeaStationModel serviceModel) {
            super();
            this.serviceModel = serviceModel;
            this.serviceModel.addModelDataListener(this);
        }

        @Override
        public int getCloneCount() {
            // There are eight flush buttons, labelled 1 to 8, with action commands 0 to 7.
            return 8;
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            UiButton btn = (UiButton) component;
            btn.setText(Integer.toString(n + 1));
            btn.setActionCommand(Integer.toString(n));
            btn.addActionListener(event -> flushListener.actionPerformed(event));
        }

        @Override
        public void updateComponentState(int n, UiComponent component) {
            ((UiButton) component).setEnabled( !serviceModel.servicing);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // Only state changes are forwarded, so the cloned buttons refresh when the servicing
            // flag changes.
            if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_STATE) != 0) {
                fireModelChanged(ModelChangedEvent.CHANGED_STATE);
            }
        }
    }

    @UiModel("service.tea_station.flush.retries")
    public static class TeaStationFlushRetriesModel extends DefaultUiModel
        implements ComponentsCloningModel, ModelDataListener
    {
        private int selected = 0;
        private ServiceTeaStationScreen.TeaStationModel serviceModel;

        public TeaStationFlushRetriesModel(ServiceTeaStationScreen.TeaStationModel serviceModel) {
            super();
            this.serviceModel = serviceModel;
            this.serviceModel.addModelDataListener(this);
        }

        @Override
        public int getCloneCount() {
            // There are three retry choices. Index 0 to 2 becomes 1 to 3 retries in the flush
            // call.
            return 3;
        }

        public void select(int n) {
            selected = n;
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            UiToggleButton btn = (UiToggleButton) component;
            btn.setText(Integer.toString(n + 1));
            btn.setSelected(n == selected);

            // The index only changes when a button becomes selected. Clicking the selected button
            // again leaves the index unchanged.
            btn.addActionListener(event -> {
                if (btn.isSelected()) {
                    selected = n;
                }
            });
        }

        @Override
        public void updateComponentState(int n, UiComponent component) {
            ((UiToggleButton) component).setSelected(n == selected);
            ((UiButton) component).setEnabled( !serviceModel.servicing);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_STATE) != 0) {
                fireModelChanged(ModelChangedEvent.CHANGED_STATE);
            }
        }
    }

    @UiModel("service.tea_station.volume")
    public static class VolumeModel extends DefaultUiModel
        implements UiTextModel
    {
        /**
         * The volume ranges from 10 to 20 in steps of 1 and starts at 10.
         */
        private int volume = 10;

        public VolumeModel() {
        }

        @Override
        public String getText() {
            return Integer.toString(volume);
        }

        public void inc() {
            // At either bound the call returns without firing an event, so the display does not
            // refresh.
            if (volume >= 20) {
                return;
            }
            ++volume;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        public void dec() {
            if (volume <= 10) {
                return;
            }
            --volume;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    @UiModel("service.tea_station.calibration")
    public static class CalibrationModel extends DefaultUiModel
        implements UiTextModel
    {
        /**
         * The volume is held in tenths. 100 is shown as "10.0", and the range for inc and dec is
         * 10 to 400, that is 1.0 to 40.0.
         */
        private int volume = 100;

        public CalibrationModel() {
        }

        @Override
        public String getText() {
            // String.format uses the default locale, so the decimal separator can be a comma.
            return String.format("%.1f", volume / 10.0);
        }

        public void inc() {
            if (volume >= 400) {
                return;
            }
            ++volume;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        public void dec() {
            if (volume <= 10) {
                return;
            }
            --volume;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        public void set(int value) {
            // There is no range check here. The only call, from Calibrate, passes volume times 10,
            // which is 100 to 200.
            volume = value;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    @UiModel("service.tea_station.calibration_channel")
    public static class TeaStationCalibrationChannelModel extends DefaultUiModel
        implements ComponentsCloningModel
    {
        private int selected;

        public TeaStationCalibrationChannelModel() {
            super();
        }

        @Override
        public int getCloneCount() {
            // There are ten calibration channels. Index 0 to 9 becomes channels 1 to 10 in
            // calibrate and saveCalibration.
            return 10;
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            UiToggleButton btn = (UiToggleButton) component;
            btn.setText(Integer.toString(n + 1));
            btn.addActionListener(event -> {
                if (btn.isSelected()) {
                    selected = n;
                }
            });
        }

        @Override
        public void updateComponentState(int n, UiComponent component) {
            UiToggleButton btn = (UiToggleButton) component;
            // The initial toggle state is set here, not in prepareComponent, so a refresh makes
            // the buttons match the selected index.
            btn.setSelected(selected == n);
        }

        public void select(int n) {
            selected = n;
            fireModelChanged(ModelChangedEvent.CHANGED_STATE);
        }
    }
}
