/*
 * Runs timers that fire after a period without user activity and delivers each firing as an
 * ActionEvent on the Swing event thread. A thread started by startModule wakes every second. It
 * collects due timers under this object's lock, reschedules them, and then posts their listeners
 * outside the lock. userActivity pushes every deadline a full period ahead, so nothing fires while
 * activity keeps arriving. One-shot timers are dropped after their first firing, and stopModule
 * interrupts the thread and waits up to five seconds.
 */
package net.garvetra.tso.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;

/**
 * Inactivity timer
 */
public class InactivityTimer implements AppModule, Runnable {

    private Thread thread;
    /**
     * Guarded by this object's monitor: the public methods and the polling loop touch the list and
     * its entries only inside synchronized code.
     */
    private List<TimerInfo> timers = new ArrayList<>();



    @Override
    public void preStartModule() {

    }

    @Override
    public void startModule() throws ConfigurationException {
        thread = new Thread(this);
        thread.setName("Inactivity timer");
        thread.start();
    }


    @Override
    public void stopModule() {
        thread.interrupt();
        try {
            // The wait is bounded, so a thread that does not exit in time is left running while
            // shutdown goes on.
            thread.join(5000);
        } catch(InterruptedException e) {
            // ignore
        }
    }

    @Override
    public void run() {
        try {
            List<TimerInfo> fires = new ArrayList<>();
            while(!thread.isInterrupted()) {
                // With a one-second tick a timer can fire up to about a second late: periodicity
                // 5000 added at time 0 gives nextFire 5000, and the first tick whose now exceeds
                // 5000 fires it.
                Thread.sleep(1000);
                long now = System.currentTimeMillis();
                fires.clear();
                synchronized(this) {
                    for(TimerInfo t : timers) {
                        if(t.nextFire<now) {
                            // The next deadline counts from the firing tick, not from the old
                            // deadline, so missed periods are not replayed.
                            t.nextFire = now + t.periodicity;
                            fires.add(t);
                        }
                    }
                }
                if(!fires.isEmpty()) {
                    for(TimerInfo l : fires) {
                        try {
                            // The listener runs later on the event thread, so the catch below
                            // covers only posting the task; the event source is this timer object.
                            SwingUtilities.invokeLater(() -> {
                                if(l.listener!=null) {
                                    l.listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, l.actionCommand));
                                } else {
                                    Main.logger.debug("Timer without listener {}", l);
                                }
                            });
                        } catch(Exception e) {
                            Main.logger.error("Inactivity timer error", e);
                        }
                        // A one-shot timer leaves the list here, after its task was posted, so it
                        // still fires exactly once.
                        if(!l.repeat) {
                            synchronized(this) {
                                timers.remove(l);
                            }
                        }
                    }
                }
            }
        } catch(InterruptedException e) {
            return;
        }
    }


    public synchronized void addTimer(long periodicity, boolean repeat, ActionListener listener, String actionCommand) {
        if(listener==null) {
            throw new NullPointerException("Timer listener is null");
        }
        timers.add(new TimerInfo(periodicity, repeat, listener, actionCommand));
    }

    public void addTimer(long periodicity, boolean repeat, ActionListener listener) {
        addTimer(periodicity, repeat, listener, null);
    }

    /**
     * Every timer is rescheduled from the current time; for example, periodicity 60000 and
     * activity at time 30000 move the deadline to 90000.
     */
    public synchronized void userActivity() {
        long now = System.currentTimeMillis();
        for(TimerInfo t : timers) {
            t.nextFire = now + t.periodicity;
        }
    }

    /**
     * Matches by identity and removes every timer registered with that listener object.
     */
    public synchronized void removeTimer(ActionListener listener) {
        Iterator<TimerInfo> t = timers.iterator();
        while(t.hasNext()) {
            if(t.next().listener==listener) {
                t.remove();
            }
        }
    }


    private static class TimerInfo {
        private long nextFire;
        private long periodicity;
        private ActionListener listener;
        private String actionCommand;
        private boolean repeat;


        public TimerInfo(long periodicity, boolean repeat, ActionListener listener, String actionCommand) {
            this.periodicity = periodicity;
            this.repeat = repeat;
            this.nextFire = System.currentTimeMillis() + periodicity;
            this.listener = listener;
            this.actionCommand = actionCommand;
        }

    }

}
