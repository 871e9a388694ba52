/*
 * Restricts the inherited AtolV3KKM driver by accepting only the Kaznachey device model in
 * checkDeviceTypeSupported.
 */
package net.garvetra.tso.hw.print.drivers;

import net.garvetra.tso.config.jaxb.main.XmlPrinter;

public class Kaznachey extends AtolV3KKM {
    public Kaznachey(XmlPrinter printerSettings) {
        super(printerSettings);
    }

    @Override
    protected boolean checkDeviceTypeSupported(AtolKKM.DeviceModel model) {
        return model == AtolKKM.DeviceModel.Kaznachey;
    }
}
