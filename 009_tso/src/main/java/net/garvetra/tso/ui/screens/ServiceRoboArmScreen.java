/*
 * Lets a service user drive the robot arm, the lift and the cup dispenser by hand through
 * CupDispenserManager and watch their state. Each button hands a fixed Runnable (ArmMover,
 * LiftMover or CupDispenser) to runTask, which starts a Runner thread only when none is active.
 * The Runner disables every action button, runs the task while holding updateLock, then re-enables
 * the buttons and clears its slot. While the screen is shown, a StatusUpdater thread polls arm,
 * cup and lift status, lift weight, cup sensor and lift position about once a second under the
 * same lock, so a poll never overlaps a command. Every label write goes through updateStatus,
 * which runs it on the Swing event thread and waits.
 */
package net.garvetra.tso.ui.screens;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import net.garvetra.tso.core.CupDispenserManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.cups.RoboArm;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

@UiTsoPanel("screen.service.roboarm")
public class ServiceRoboArmScreen extends BaseScreen<ServiceMenuContext> implements DeniedBannerScreen, DeniedGoHomeByTimer {

    @UiAutowire
    private CupDispenserManager cupDispenser;

    @UiPanelComponent(id = "label.return.back")
    private UiLabel labelBack;

    @UiPanelComponent(id = "btn.arm.dir.park")
    private UiButton btnArmPark;
    @UiPanelComponent(id = "btn.arm.dir.cups")
    private UiButton btnArmCups;
    @UiPanelComponent(id = "btn.arm.dir.take_cup")
    private UiButton btnArmTakeCup;
    @UiPanelComponent(id = "btn.arm.dir.coffee")
    private UiButton btnArmCoffee;
    @UiPanelComponent(id = "btn.arm.dir.take_coffee")
    private UiButton btnArmTakeCoffee;
    @UiPanelComponent(id = "btn.arm.dir.lift")
    private UiButton btnArmLift;
    @UiPanelComponent(id = "label.status.arm")
    private UiLabel labelArmStatus;

    @UiPanelComponent(id = "btn.lift.up")
    private UiButton btnLiftUp;
    @UiPanelComponent(id = "btn.lift.down")
    private UiButton btnLiftDown;
    @UiPanelComponent(id = "label.status.lift")
    private UiLabel labelLiftStatus;
    @UiPanelComponent(id = "label.lift.position")
    private UiLabel labelLiftPosition;

    @UiPanelComponent(id = "label.status.sensor")
    private UiLabel labelCupSensor;
    @UiPanelComponent(id = "label.status.weight")
    private UiLabel labelLiftWeight;

    @UiPanelComponent(id = "btn.cups.give.small")
    private UiButton btnGiveCupSmall;
    @UiPanelComponent(id = "btn.cups.give.big")
    private UiButton btnGiveCupBig;
    @UiPanelComponent(id = "label.status.cups")
    private UiLabel labelCupsStatus;

    private Runner runner;

    private StatusUpdater updater;

    private Object updateLock = new Object();

    public ServiceRoboArmScreen() {
        super(TsoScreen.robocupsTest);

        inactivityGoHomePeriod = 0;

        labelBack.addActionListener(a -> navigator.navigateBack());

        // Each task object is built once and reused on every click of its button, so its target is
        // fixed per button.
        ArmMover mPark = new ArmMover(RoboArm.ArmTarget.park);
        btnArmPark.addActionListener(l -> runTask(mPark));
        ArmMover mCups = new ArmMover(RoboArm.ArmTarget.cups);
        btnArmCups.addActionListener(l -> runTask(mCups));
        ArmMover mTakeCup = new ArmMover(RoboArm.ArmTarget.take_cup);
        btnArmTakeCup.addActionListener(l -> runTask(mTakeCup));
        ArmMover mCoffee = new ArmMover(RoboArm.ArmTarget.coffee);
        btnArmCoffee.addActionListener(l -> runTask(mCoffee));
        ArmMover mTakeCoffee = new ArmMover(RoboArm.ArmTarget.take_coffee);
        btnArmTakeCoffee.addActionListener(l -> runTask(mTakeCoffee));
        ArmMover mLift = new ArmMover(RoboArm.ArmTarget.lift);
        btnArmLift.addActionListener(l -> runTask(mLift));

        LiftMover lUp = new LiftMover(RoboArm.LiftPosition.up);
        btnLiftUp.addActionListener(l -> runTask(lUp));
        LiftMover lDown = new LiftMover(RoboArm.LiftPosition.down);
        btnLiftDown.addActionListener(l -> runTask(lDown));

        // Size type 0 goes to the small-cup button and 1 to the big-cup button; the number is
        // passed unchanged to roboDispenseCup.
        CupDispenser cupSmall = new CupDispenser(0);
        btnGiveCupSmall.addActionListener(l -> runTask(cupSmall));
        CupDispenser cupBig = new CupDispenser(1);
        btnGiveCupBig.addActionListener(l -> runTask(cupBig));
    }

    /**
     * Uses the screen's own monitor, which Runner also takes when clearing the slot. A click while
     * a task is running is dropped, not queued. The buttons are disabled asynchronously, so a
     * quick second click can still arrive here, and it is discarded by the null check.
     */
    private void runTask(Runnable r) {
        synchronized (this) {
            if(this.runner != null)
                return;

            this.runner = new Runner(r);
            this.runner.start();
        }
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

    @Override
    public void showScreen(ServiceMenuContext context) {
        super.showScreen(context);

        // A poller is started only when none is held, so showing the screen again while one runs
        // does not start a second thread.
        if(this.updater == null) {
            updater = new StatusUpdater();
            updater.start();
        }

        // The three action labels are cleared. The poller may overwrite them with fresh status
        // within about a second.
        labelArmStatus.setText("");
        labelLiftStatus.setText("");
        labelCupsStatus.setText("");
    }

    @Override
    public void leaveScreen() {
        // Interrupting the poller and dropping the reference lets the next showScreen start a new
        // poller.
        if(updater != null && updater.isAlive()) {
            updater.interrupt();
            updater = null;
        }

        super.leaveScreen();
    }

    /**
     * Runs one task off the event thread so the UI stays responsive during a slow hardware move.
     */
    private class Runner extends Thread {
        private Runnable r;

        public Runner(Runnable r) {
            this.r = r;
        }

        @Override
        public void run() {
            // Disabling is posted to the event thread and not awaited, so the buttons may still
            // look enabled briefly after the task starts.
            SwingUtilities.invokeLater(() -> {
                btnArmCoffee.setEnabled(false);
                btnArmTakeCoffee.setEnabled(false);
                btnArmCups.setEnabled(false);
                btnArmTakeCup.setEnabled(false);
                btnArmLift.setEnabled(false);
                btnArmPark.setEnabled(false);
                btnLiftDown.setEnabled(false);
                btnLiftUp.setEnabled(false);
                btnGiveCupSmall.setEnabled(false);
                btnGiveCupBig.setEnabled(false);
            });

            try {
                // Holding updateLock for the whole task keeps StatusUpdater out of its polling
                // block, so status polling pauses until the move finishes.
                synchronized (updateLock) {
                    r.run();
                }
            } finally {
                SwingUtilities.invokeLater(() -> {
                    btnArmCoffee.setEnabled(true);
                    btnArmTakeCoffee.setEnabled(true);
                    btnArmCups.setEnabled(true);
                    btnArmTakeCup.setEnabled(true);
                    btnArmLift.setEnabled(true);
                    btnArmPark.setEnabled(true);
                    btnLiftDown.setEnabled(true);
                    btnLiftUp.setEnabled(true);
                    btnGiveCupSmall.setEnabled(true);
                    btnGiveCupBig.setEnabled(true);
                });

                // Same monitor as runTask, so the cleared slot is seen by the next click.
                synchronized (ServiceRoboArmScreen.this) {
                    runner = null;
                }
            }
        }
    }

    /**
     * Moves the arm to one fixed target. CupDispenserManager gets this object as its listener, so
     * each status passed to onNodeState appears on the arm label, followed by success or failure
     * text.
     */
    private class ArmMover implements Runnable, RoboArm.ArmStateListener {
        private RoboArm.ArmTarget target;

        private ArmMover(RoboArm.ArmTarget target) {
            this.target = target;
        }

        @Override
        public void run() {
            try {
                cupDispenser.roboArmMove(target, this);
                updateStatus(labelArmStatus, TextResources.getString("msg.robocup.status.success"));
            } catch (RoboArm.RoboArmException e) {
                // Shows the exception's message when it has one; otherwise it falls back to the
                // generic failure text.
                if(e.getMessage() != null)
                    updateStatus(labelArmStatus, e.getMessage());
                else
                    updateStatus(labelArmStatus, TextResources.getString("msg.robocup.status.failure"));
            }
        }

        @Override
        public void onNodeState(RoboArm.NodeStatus status) {
            // The status enum name becomes the resource key suffix: a status named X is looked up
            // as msg.robocup.status.X.
            updateStatus(labelArmStatus, TextResources.getString("msg.robocup.status." + status.name()));
        }
    }

    /**
     * Same flow as ArmMover, but it moves the lift to a fixed position and reports on the lift
     * label.
     */
    private class LiftMover implements Runnable, RoboArm.ArmStateListener {
        private RoboArm.LiftPosition target;

        private LiftMover(RoboArm.LiftPosition target) {
            this.target = target;
        }

        @Override
        public void run() {
            try {
                cupDispenser.roboLiftMove(target, this);
                updateStatus(labelLiftStatus, TextResources.getString("msg.robocup.status.success"));
            } catch (RoboArm.RoboArmException e) {
                if(e.getMessage() != null)
                    updateStatus(labelLiftStatus, e.getMessage());
                else
                    updateStatus(labelLiftStatus, TextResources.getString("msg.robocup.status.failure"));
            }
        }

        @Override
        public void onNodeState(RoboArm.NodeStatus status) {
            updateStatus(labelLiftStatus, TextResources.getString("msg.robocup.status." + status.name()));
        }
    }

    /**
     * Same flow as ArmMover, but it dispenses one cup of the given size type and reports on the
     * cups label.
     */
    private class CupDispenser implements Runnable, RoboArm.ArmStateListener {

        private int sizeType;

        public CupDispenser(int sizeType) {
            this.sizeType = sizeType;
        }

        @Override
        public void run() {
            try {
                cupDispenser.roboDispenseCup(this, sizeType);
                updateStatus(labelCupsStatus, TextResources.getString("msg.robocup.status.success"));
            } catch (RoboArm.RoboArmException e) {
                if(e.getMessage() != null)
                    updateStatus(labelCupsStatus, e.getMessage());
                else
                    updateStatus(labelCupsStatus, TextResources.getString("msg.robocup.status.failure"));
            }
        }

        @Override
        public void onNodeState(RoboArm.NodeStatus status) {
            updateStatus(labelCupsStatus, TextResources.getString("msg.robocup.status." + status.name()));
        }
    }

    /**
     * A daemon thread, so it does not keep the JVM alive if the screen is never left.
     */
    private class StatusUpdater extends Thread {
        public StatusUpdater() {
            this.setDaemon(true);
        }

        @Override
        public void run() {
            // The loop ends either when the interrupt flag is seen here or when sleep throws.
            // updateStatus restores the flag if it is interrupted while waiting, so the next check
            // here sees it.
            while(!this.isInterrupted()) {
                synchronized (updateLock) {
                    RoboArm.NodeStatus armStatus = cupDispenser.roboArmGetArmStatus();
                    updateStatus(labelArmStatus, TextResources.getString("msg.robocup.status." + armStatus.name()));

                    RoboArm.NodeStatus cupStatus = cupDispenser.roboArmGetCupStatus();
                    updateStatus(labelCupsStatus, TextResources.getString("msg.robocup.status." + cupStatus.name()));

                    RoboArm.NodeStatus liftStatus = cupDispenser.roboArmGetLiftStatus();
                    updateStatus(labelLiftStatus, TextResources.getString("msg.robocup.status." + liftStatus.name()));

                    // The weight, sensor and position reads each catch RoboArmException on their
                    // own. A failure marks only its own label, and the reads after it still run.
                    try {
                        int weight = cupDispenser.roboGetLiftWeight();
                        updateStatus(labelLiftWeight, Integer.toString(weight));
                    } catch (RoboArm.RoboArmException e) {
                        updateStatus(labelLiftWeight, TextResources.getString("msg.robocup.status.failure"));
                    }

                    try {
                        boolean sensor = cupDispenser.roboGetCupSensorState();
                        // The boolean becomes the key suffix "true" or "false" of the sensor
                        // caption.
                        updateStatus(labelCupSensor,
                                TextResources.getString("captions.robocups.titles.sensor." + (sensor ? "true" : "false")));
                    } catch (RoboArm.RoboArmException e) {
                        updateStatus(labelCupSensor, TextResources.getString("msg.robocup.status.failure"));
                    }

                    try {
                        RoboArm.LiftPosition lift = cupDispenser.roboGetLiftPosition();
                        updateStatus(labelLiftPosition,
                                TextResources.getString("captions.robocups.lift." + lift.name() + ".pos"));
                    } catch (RoboArm.RoboArmException e) {
                        updateStatus(labelLiftPosition, TextResources.getString("msg.robocup.status.failure"));
                    }
                }

                try {
                    // The sleep is outside updateLock, so a Runner waiting for the lock can take
                    // it between polls.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
    }

    /**
     * Blocks the calling thread until the label is set on the event thread, which keeps updates
     * from one thread in order. Exceptions thrown by setText are discarded.
     */
    protected void updateStatus(UiLabel label, String msg) {
        try {
            SwingUtilities.invokeAndWait(() -> label.setText(msg));
        } catch (InvocationTargetException ignored) {
        } catch (InterruptedException e) {
            // keep the interrupt so the status updater can stop
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected boolean canExitFromScreen() {
        return false;
    }
}
