/*
 * Base for the configurator's Swing pages. Each page keeps a title and the XmlConfiguration it
 * edits, and subclasses write their edits back through saveChanges. The hooks for showing, leaving
 * and being included have defaults that subclasses may override.
 */
package net.garvetra.tso.config.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.quickstart.WizardFlowException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

public abstract class ConfigPanel extends JPanel {
    private String title;
    protected XmlConfiguration config;
    private boolean wasShown;
    /**
     * Loaded when the first panel is built and then shared by every subclass.
     */
    protected static Properties mainProperties;


    protected ConfigPanel(String title, XmlConfiguration config) {
        super(new MigLayout("fill, wmin 500, hmin 300"));
        this.config = config;
        this.title = title;
        // The field is set only after a successful load, so a failed load leaves it null and the
        // next panel built tries again.
        if (mainProperties == null) {
            Properties loaded = new Properties();
            try (InputStream in = this.getClass().getResourceAsStream("/main.properties")) {
                loaded.load(in);
                mainProperties = loaded;
            } catch (IOException e) {
                // Turning the failure into an unchecked exception makes the panel's construction
                // fail.
                throw new IllegalArgumentException("main.properties not found", e);
            }

        }
    }

    public String getTitle() {
        return title;
    }

    protected abstract void saveChanges(XmlConfiguration config) throws ConfigurationException;

    // Before Next
    protected void onBeforeNext() throws WizardFlowException {
    }

    public void onShow() {
        wasShown = true;
    }

    protected boolean shouldBe() {
        return true;
    }

    public boolean wasShown() {
        return true;
    }
}
