package net.garvetra.tso.ui.components;

import java.awt.BorderLayout;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;

/**
 * UiPopupBox
 * Panel with popup, which can be shown modal
 * 
 */
public abstract class UiPopupBox<T> extends JInternalFrame implements  Runnable{
	private static final long serialVersionUID = 1L;

	/**
	 * Property used by endModal to tell the shared listener that a result is set.
	 */
	private static final String PROP_RESULT_NAME = "net.garvetra.tso.ui.UiPopupBox.RESULT";
	/**
	 * Only one popup is modal at a time. showModal returns null while this is set.
	 */
	private static UiPopupBox<?> currentWindow = null;

	protected T result;
	public TsoPanel panel;	// Panel witch content
    private Thread autocloseThread;	

    private int autocloseSeconds;
    private long lastActivity;

	protected T defaultAction;

	public static boolean lock = false;
	
	/**
	 * Creates UiPopupBox
	 * @param scheme
	 * @param autocloseSeconds - Autoclose popup in seconds with default action
	 */
	protected UiPopupBox(XmlPanel scheme, int autocloseSeconds) {
        // JInternalFrame arguments: no title, resizable, closable, not maximizable, not
        // iconifiable.
        super(null, true, true, false, false);

        this.autocloseSeconds = autocloseSeconds;
        
        // Border and title pane are removed so only the panel shows. The cast requires a
        // BasicInternalFrameUI.
        setBorder(null);
		// Disable north panel & Make the glass pane transparent
        ((BasicInternalFrameUI) this.getUI()).setNorthPane(null);
        setOpaque(false);
        
		// add components
		panel = new TsoPanel(scheme);
		panel.changeFocus(null);
		add(panel, BorderLayout.CENTER);
	}
	
	/** Listen property */
	static PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
		public void propertyChange(PropertyChangeEvent event) {
            // Reacts only to the result property of the popup that is currently modal.
            if (event.getPropertyName().equals(PROP_RESULT_NAME) && isPopupDisplayed() && (event.getSource() == currentWindow)) {
                    try {
                        // Container.stopLWModal is not public, so it is looked up and opened by
                        // reflection. It ends the loop started in showModal.
                        Method method = AccessController.doPrivileged(new ModalPrivilegedAction(Container.class, "stopLWModal"));
                        if (method != null) {
                            method.invoke(currentWindow, (Object[])null);
                        }
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    	Main.logger.debug("----ERORR----{}", ex);
                    }
                    if (currentWindow != null) {
                        currentWindow.setVisible(false);
                        try {
                            if (currentWindow != null) {
                                currentWindow.setClosed(true);
                            }
                        } catch (PropertyVetoException ignored) {
                            // Refused to close the window.  Not a big deal.
                        }
                    }
                    // the ended box is no longer current: a box its handler opens next is shown
                    currentWindow = null;
            }
        }
    };

    /**
     * Shows popup in modal state, and returns after call endModal on popup window
     * @return
     */
    public T showModal() {
    	Main.logger.debug("Show popup {}", panel.getId());
    	// A second popup is refused, not stacked.
    	if (currentWindow != null)
    		return null;
    	panel.changeFocus(null);
        // Hide main glass pane
        Main.mainFrame.getGlassPane().setVisible(false);
        // Add popup to layeredPane
        Main.mainFrame.getLayeredPane().add(this, JLayeredPane.MODAL_LAYER);
        // The popup covers the whole main frame in the modal layer, so input goes to it.
        getRootPane().getGlassPane().setVisible(true);
        // Set popup bounds as main window
        setBounds(0,0, Main.mainFrame.getWidth(), Main.mainFrame.getHeight());
        setVisible(true);
        addPropertyChangeListener(propertyListener);
		System.out.println("Listeners " + Arrays.toString(getPropertyChangeListeners()));
		// Daemon thread, so a pending autoclose does not keep the JVM running.
		if (autocloseSeconds > 0){
        	autocloseThread = new Thread(this);
        	autocloseThread.setDaemon(true);
            autocloseThread.start();
        }
        
        // Start lightweight modal loop; blocks until endModal is called
		try {
			// Must be set before the modal loop starts, or the listener ignores endModal. The
			// finally block clears it, even on failure, while this box is still the current one.
			currentWindow = this;
			// The key is looked up by constant name so that popups opened inside are forced
			// heavyweight.
			Class clientPropertyForceHWClass = Class.forName("javax.swing.ClientPropertyKey");
			Object clientPropertyForceHW = null;
			for (Object o : clientPropertyForceHWClass.getEnumConstants())
				if (o.toString().equals("PopupFactory_FORCE_HEAVYWEIGHT_POPUP")) {
					clientPropertyForceHW = o;
					break;
				}
	        putClientProperty(clientPropertyForceHW, Boolean.TRUE);
			// If startLWModal is not found, showModal returns at once with the current result.
			Method method = AccessController.doPrivileged(new ModalPrivilegedAction(Container.class, "startLWModal"));
			if (method != null) {
	            method.invoke(this, (Object[])null);
	        }
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException ex) {
			Main.logger.error("Error in popups {}", ex);
		} finally {
			if (currentWindow == this)
				currentWindow = null;
		}

        // This line is executed after endModal; stop listener
        removePropertyChangeListener(propertyListener);
        
        // hide popup glass pane
        getRootPane().getGlassPane().setVisible(false);
        // Remove popup
        Main.mainFrame.getLayeredPane().remove(this);
        // Restores the main glass pane hidden at the start.
        Main.mainFrame.getGlassPane().setVisible(true);
        Main.mainFrame.repaint();

        Main.logger.debug("return modal result " + result);
        return result;
	}
    
    public static boolean isPopupDisplayed() {
    	return currentWindow != null;
    }
    
    @Override
    public void dispose() {
    	super.dispose();
    	// Stops a pending autoclose so it cannot call endModal after disposal.
    	if (autocloseThread != null && autocloseThread.isAlive()) {
    		autocloseThread.interrupt();
    	}
    }
	/**
	 * To end popup with return code
	 * @param result
	 */
	public void endModal(T result) {
		// The result is stored before the event, so showModal returns it once the loop stops.
		panel.changeFocus(null);
		this.result = result;
		firePropertyChange(PROP_RESULT_NAME, null, result);
	}
	
    public void setDefaultAction(T def) {
    	defaultAction = def;
    }
    
    @Override
    public void run() {
    	// Closes with defaultAction after autocloseSeconds without activity(). Each wake-up
    	// rechecks the elapsed time.
    	lastActivity = System.currentTimeMillis();
		try {
			while (! Thread.currentThread().isInterrupted()) {
				synchronized (this) {
					if ((System.currentTimeMillis() - lastActivity) >= (autocloseSeconds * 1000)) {
						// No activity to do default action, on the event thread
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								if (currentWindow == UiPopupBox.this) {
									endModal(defaultAction);
								}
							}
						});
						break;
					} else {
						this.wait(autocloseSeconds*1000);
					}
				}
			}
		} catch (InterruptedException e) {
		}    	
    }

    protected void activity() {
    	synchronized(this) {
	    	// Resets the timer and wakes the waiting thread so it waits a full period again.
	    	lastActivity = System.currentTimeMillis();
	    	this.notifyAll();
    	}
    }
    
    // Helper class for privileged actions needed to start LW modal penetration
	public static class ModalPrivilegedAction implements PrivilegedAction<Method> {
	    private Class<?> clazz;
	    private String methodName;

	    public ModalPrivilegedAction(Class<?> clazz, String methodName) {
	        this.clazz = clazz;
	        this.methodName = methodName;
	    }

	    @Override
	    public Method run() {
	        // Finds a declared no-argument method and makes it accessible. Returns null if it does
	        // not exist.
	        Method method = null;
	        try {
	            method = clazz.getDeclaredMethod(methodName, (Class[]) null);
	            
	        } catch (NoSuchMethodException ex) {
	        }
	        if (method != null) {
	            method.setAccessible(true);
	        }
	        return method;
	    }
	}

	public static UiPopupBox<?> getCurrentWindow() {
		return currentWindow;
	}
}
