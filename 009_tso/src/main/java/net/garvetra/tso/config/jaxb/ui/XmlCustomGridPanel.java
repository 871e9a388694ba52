/*
 * Grid panel whose row and column counts can be overridden by the configured grid view. The
 * configuration service is looked up once, when the class loads.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.PosConfiguration;

@XmlRootElement(name = "customGridPanel")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCustomGridPanel extends XmlGridPanel{
	static PosConfiguration config = Main.findService(PosConfiguration.class);
	
	static boolean isVerticalScreen = UiResources.getInstance().isVerticalDisplayView();
	
	@Override
	public int getGridRows() {
		// On a small Raspberry Pi window the scheme attribute always wins. Otherwise a configured
		// count above zero is used, and 0 falls back to the attribute, e.g. "4". A non-numeric
		// attribute throws NumberFormatException.
		if (UiResources.getInstance().isSmallRpiWindow()) {
			return Integer.parseInt(constantsResolver.applyConstants(gridRows));
		}else{
			int rows = 0;
			rows = config.getVGridView().getRows();
			return rows > 0?rows:Integer.parseInt(constantsResolver.applyConstants(gridRows));
		}
	}
	
	@Override
	public int getGridColumns() {
		if (UiResources.getInstance().isSmallRpiWindow()) {
			return Integer.parseInt(constantsResolver.applyConstants(gridColumns));
		}else{
			int columns = 0;
			columns = config.getVGridView().getColumns();
			return columns > 0?columns:Integer.parseInt(constantsResolver.applyConstants(gridColumns));
		}
	}
}
