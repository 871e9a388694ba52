/*
 * Basic model that keeps a set of data listeners and sends each one a ModelChangedEvent carrying a
 * change bit mask. Animation ticks go through fireAnimation, which filters listeners by the
 * visibility of their screen.
 */
package net.garvetra.tso.ui.model;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;

public class DefaultUiModel implements UiModel
{
	protected Set<ModelDataListener> dataListeners = new HashSet<>();
	
	@Override
	public void addModelDataListener(ModelDataListener listener)
	{
		//precaution against twin listeners
		if(dataListeners.contains(listener))
			dataListeners.remove(listener);
		
		dataListeners.add(listener);
	}
	
	@Override
	public void removeModelDataListener(ModelDataListener listener)
	{
		dataListeners.remove(listener);
	}
	
	@Override
	public void fireModelChanged(int whatChanged)
	{
		ModelChangedEvent e = new ModelChangedEvent(this, whatChanged);
		// Listeners must not add or remove listeners from inside modelDataChanged; the HashSet
		// iterator can then throw ConcurrentModificationException.
		for(ModelDataListener l : dataListeners)
			l.modelDataChanged(e);
	}
	
	
	//animation updates are fired only to listeners located within a visible AppScreen
	public void fireAnimation()
	{
		ModelChangedEvent e = new ModelChangedEvent(this, ModelChangedEvent.CHANGED_ANIMATION);
		for(ModelDataListener l : dataListeners)
		{
			boolean visible = false;
			Object comp = l;
			// Walks up the parent chain to the first AppScreen and uses only that screen's own
			// visible flag; listeners that are not components, or have no AppScreen ancestor,
			// never get animation events.
			while(comp!=null && comp instanceof JComponent)
			{
				if(comp instanceof AppScreen)
				{
					visible = ((JComponent)comp).isVisible();
					break;
				}
				
				comp = ((JComponent)comp).getParent();
			}
			
			if(visible)
				l.modelDataChanged(e);
		}
	}
	
}
