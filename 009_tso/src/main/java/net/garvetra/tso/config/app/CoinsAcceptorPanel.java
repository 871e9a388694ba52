/*
 * Coin acceptor settings page for the generic device page. It supplies the page's driver package,
 * the coins key prefix and a localized use caption, and it reads and writes the configuration's
 * coins entry.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

/**
 * Page of settings for coins acceptor 
 */
public class CoinsAcceptorPanel extends BaseDevicePanel<XmlCoinAcceptor> {

    private static final long serialVersionUID = 1L;

    public CoinsAcceptorPanel(XmlConfiguration config) {
        super("titles.coins_acceptor", config, XmlCoinAcceptor.class);
    }
    

    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_coins");
    }

    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.coinacceptor.drivers";
    }
    
    @Override
    protected String getConfigPrefix() {
        return "coins";
    }

    @Override
    protected boolean isUseIt() {
        // A missing coins entry counts as not in use.
        return getConfig().getCoins() == null ? false : getConfig().getCoins().isEnabled();
    }
    
    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        try {
            // When the use box is checked, the base class saves the page. Otherwise a freshly
            // created coins entry marked disabled replaces the previous one, and reflection errors
            // become a ConfigurationException with a localized message.
            final XmlCoinAcceptor object = deviceClazz.newInstance();
            if (checkUse.isSelected()) {
                super.saveChanges(config);
            } else {
                object.setEnabled(false);
                config.setCoins(object);
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
        }
    }
    
}
