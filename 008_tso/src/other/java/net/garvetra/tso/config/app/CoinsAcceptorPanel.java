/*
 * Configuration page for the coin acceptor: it hands BaseDevicePanel its title key and the
 * XmlCoinAcceptor type, and fills in the caption, driver package and "coins" prefix that the base
 * class declares.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

public class CoinsAcceptorPanel extends BaseDevicePanel<XmlCoinAcceptor> {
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
}
