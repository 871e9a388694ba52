package net.garvetra.tso.config.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.quickstart.WizardFlowException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

/**
 * Base class for all main pages
 */
public abstract class ConfigPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    
    /**
     * Title of the page 
     */
    protected String title;
    
    /**
     * Object that is used to keep settings 
     */
    public XmlConfiguration config;
    
    /**
     * true if onShow() was call at least once 
     */
    private boolean wasShown;
    
    /**
     * Properties loaded from /main.properties 
     */
    protected static Properties mainProperties;

    /**
     * @param title localization string for page title
     * @param config object that is used to keep settings
     */
    protected ConfigPanel(String title, XmlConfiguration config) {
        // "fill" lets each page stretch to the available space, and every page is at least 500
        // wide.
        super(new MigLayout("fill, wmin 500"));
        this.config = config;
        
        this.title = title;
        
        // Loaded once by the first page constructed. All later pages share it through the static
        // field.
        if (mainProperties == null) {
            final Properties loaded = new Properties();
            // The path is absolute, so the file is looked up at the classpath root regardless of
            // this class's package.
            try (final InputStream in = getClass().getResourceAsStream("/main.properties")) {
                loaded.load(in);
                ConfigPanel.mainProperties = loaded;
            } catch (IOException e) {
                // A read failure aborts construction of the page with an unchecked exception.
                throw new IllegalArgumentException("main.properties not found", e);
            }
        }
        
    }
    
    public String getTitle() {
        return this.title;
    }
    
    /**
     * Validates and sets all new settings in passed <code>config</code> object
     * @throws ConfigurationException if the settings cannot be saved 
     */
    protected abstract void saveChanges(XmlConfiguration config) throws ConfigurationException;
    
    /**
     * Override if you need some validation
     * @throws WizardFlowException
     */
    protected void onBeforeNext() throws WizardFlowException {}

    /**
     * Called every time when the page is shown. May be redefined with the 
     * purpose to prepare page after some changes on other pages
     */
    public void onShow() {
        // Overrides should call super so that the flag is still set.
        wasShown = true;
    }

    /**
     * Implement it to control that the page should be visible depending on 
     * values on other pages  
     * @return true by default
     */
    protected boolean shouldBe() {
        return true;
    }

    /**
     * @return always true
     */
    public boolean wasShown() {
        return true;
    }

    /**
     * @return the config
     */
    public XmlConfiguration getConfig() {
        return config;
    }

    /**
     * @param config the config to set
     */
    public void setConfig(XmlConfiguration config) {
        this.config = config;
    }

    
}
