/*
 * Model change notification whose whatChanged value is a bit mask of the flags below; listeners
 * test bits with &, and several flags can be ORed into one event.
 */
package net.garvetra.tso.ui.events;

public class ModelChangedEvent extends UiEvent
{
	/**
	 * All 32 bits set, so it matches every flag test, SCROLL_LAST included.
	 */
	public static final int CHANGED_ALL	= 0xffffffff;
	public static final int CHANGED_DATA	= (1<<0);
	public static final int CHANGED_STATE	= (1<<1);
	public static final int CHANGED_DEPENDENT_CONTENT	= (1<<2);
	public static final int CHANGED_ANIMATION			= (1<<3);
	
	public static final int SCROLL_LAST					= (1<<4);
	
	private static final long serialVersionUID = 2323267030562756249L;
    private int whatChanged;
    
    public ModelChangedEvent(Object source, int whatChanged)
    {
    	super(source, UiEvent.ID_MODEL_CHANGED);
    	this.whatChanged = whatChanged;
    }

	public int getWhatChanged()
	{
		return whatChanged;
	}
	

	@Override
	public String toString()
	{
		return "ModelChangedEvent [whatChanged=" + whatChanged + "]";
	}
}
