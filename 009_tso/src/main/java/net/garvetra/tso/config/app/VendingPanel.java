/*
 * Configuration page for a vending device section, built on BaseDevicePanel with the vending
 * driver package, key prefix and caption. It mirrors the use checkbox into the shared GlobalData
 * flag and refuses selection while the basket scenario is active. Only the first entry of the
 * configuration's vending list is read or replaced.
 */
package net.garvetra.tso.config.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlDeviceSection;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;

public class VendingPanel extends BaseDevicePanel<XmlVendingConfig>
{

	private static final long serialVersionUID = 1L;
	
	public VendingPanel(XmlConfiguration config)
	{
		super("titles.vending", config, XmlVendingConfig.class);
		// Seeds the shared flag from the checkbox state the superclass set up, before any click
		// happens.
		GlobalData.setVending(checkUse.isSelected());
		
		checkUse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GlobalData.setVending(checkUse.isSelected());
				if(checkUse.isSelected())
				{
					/* Vending cannot be combined with the basket scenario */
					if(GlobalData.isBasketScenario())
					{
						JOptionPane.showMessageDialog(Configurator.frame, 
								Configurator.getString("msg.vending_basket_error"),
								Configurator.getString("titles.error"),
								JOptionPane.ERROR_MESSAGE);
						// setSelected does not fire action events, so the shared flag must be
						// reset by hand on the next line.
						checkUse.setSelected(false);
						GlobalData.setVending(false);
					}
  			    }
			}
		});
	}

	@Override
	protected String getPackageName()
	{
		return "net.garvetra.tso.hw.vending.drivers";
	}

	@Override
	protected String getConfigPrefix()
	{
		return "vending";
	}
	
    @Override
    protected String getUseItCaption()
    {
        return Configurator.getString("captions.use_vending");
    }

	@Override
	protected boolean isUseIt()
	{
		// An empty vending list means the page starts unchecked, because getDeviceSection returns
		// null then.
		return getDeviceSection() != null && getDeviceSection().isEnabled();
	}

	/**
	 * The configuration keeps a list of vending sections; this page edits the first one.
	 */
	@Override
	protected XmlDeviceSection getDeviceSection()
	{
		return getConfig().getVending().isEmpty() ? null : getConfig().getVending().get(0);
	}

	/**
	 * Puts a new section in place of the first one and keeps the others.
	 */
	@Override
	protected XmlVendingConfig setDeviceSection(XmlConfiguration config)
	{
		// For example, a list [A, B] becomes [new, B], and an empty list becomes [new].
		XmlVendingConfig object = new XmlVendingConfig();
		if (config.getVending().isEmpty())
			config.getVending().add(object);
		else
			config.getVending().set(0, object);
		return object;
	}
}
