/*
 * Loads a relay-board driver named in the configuration and switches its channels to open and
 * close lockers. startModule builds the driver by reflection from the configured class name in the
 * drivers package, calls its constructor that takes the relay config, and opens it; stopModule
 * closes it. preStartModule must run first, so that the progress step it registers is the one
 * stepIt completes.
 */
package net.garvetra.tso.core;

import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.Constructor;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlRelayBlock;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.relays.RelayBlock;
import net.garvetra.tso.ui.annotations.UiAutowire;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelayBlockManager implements  AppModule {

	private Logger logger = LoggerFactory.getLogger(getClass());
	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private ProgressWindow progress;
	
	private XmlRelayBlock relayConfig;
	private RelayBlock relay;
    private Window testFrame;

	public RelayBlockManager() {
		
	}

	public void preStartModule() {
		progress.addSteps(1); 	// ProgressStep: Init RelayManager
	}

	@SuppressWarnings("unchecked")
	public void startModule() throws ConfigurationException {
		relayConfig = config.getRelayBlock();
		if (relayConfig != null && relayConfig.isEnabled()) {

			if (progress != null) {
				progress.setProgressText(this, TextResources.getString("progress.relay_init"));
			}

			try {
				// The class must be in the drivers package and have a public constructor taking
				// XmlRelayBlock. Any reflection or open failure becomes a ConfigurationException,
				// with its own message when the device is not found.
				Class<RelayBlock> clazz = (Class<RelayBlock>) 
					Class.forName("net.garvetra.tso.hw.relays.drivers." + relayConfig.getDriverClassName());
				
				Constructor<RelayBlock> cons = 
					clazz.getConstructor(XmlRelayBlock.class);
					
				relay = cons.newInstance(relayConfig);
				
				relay.open();
			} catch (DeviceNotFoundException e) {
				throw new ConfigurationException("RelayDriver " + config.getRelayBlock().getDriverClassName() + " wan't detected", e);
			} catch (Exception e) {
				throw new ConfigurationException("Error instantiating RelayManager driver", e);
			}
		}
		
		// Runs whether or not the relay block is enabled, completing the step added in
		// preStartModule.
		progress.stepIt();
    }

    /**
     * Switching channel doorNum on opens the locker. When no driver was loaded because the relay
     * block is absent or disabled, the call is only logged.
     */
    public void openLocker(int doorNum) {
		Main.logger.debug("Try to open the door {}",doorNum);
        if (relay == null)
            return;

        relay.setState(doorNum, true);
	}
	
	public void closeLocker(int doorNum) {
		Main.logger.debug("Try to close the door {}",doorNum);
        if (relay == null)
            return;

        relay.setState(doorNum, false);
	}

	public void stopModule() {
		if (relay != null)
			relay.close();

        if (testFrame!=null) {
           testFrame.setVisible(false);
        }
	}
	
	/**
	 * Always-on-top window with one toggle button for each channel 0 to 2; selecting a button
	 * opens that locker and clearing it closes it.
	 */
	private class TestFrame extends JFrame {
        
        private JToggleButton[] channels = new JToggleButton[3];
        
        public TestFrame() {
            super("Тестилка замков"); 
            this.setAlwaysOnTop(true);
            this.setLayout(new FlowLayout());

            for (int i=0; i<channels.length; i++) {
            	final int channel = i;
            	
            	final JToggleButton b = new JToggleButton(Integer.toString(i));
            	b.addActionListener(e -> {
                   if (b.isSelected())
                       openLocker(channel);
                   else
                	   closeLocker(channel);
                });
            	this.add(b);
            }
            
            this.pack();
            Rectangle screen = Main.defaultScreenDevice.getDefaultConfiguration().getBounds();
            // Keeps the packed size and places the window 10 pixels from the left and 400 pixels
            // below the top of the default screen.
            this.setBounds(10, screen.y + 400, this.getWidth(), this.getHeight());
        }
    }
	
}
