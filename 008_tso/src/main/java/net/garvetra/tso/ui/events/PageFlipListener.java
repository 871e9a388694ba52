package net.garvetra.tso.ui.events;

/**
 * DefaultFlipModel calls these listeners in no set order, from a HashSet.
 */
public interface PageFlipListener  {

	/**
	 * Implement this to perform specific actions when new
	 * page was brought to top.
	 */
	void pageFlip(PageFlipEvent e);
	
}
