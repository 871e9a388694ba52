/*
 * Vertical scroll container holding one TsoPanel built from its own scheme; scrolling moves that
 * panel up by a pixel offset instead of clipping a viewport. The base class keeps the offset,
 * calls snapOffset to clamp it and shift to apply it. InnerLayout then places the panel at y =
 * -offset with the scroller's width and the panel's preferred height.
 */
package net.garvetra.tso.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.XmlScrollPanel;

//vertically scrolls a single inner panel
public class UiVScroller extends BaseScrollablePanel
{
	private static final long serialVersionUID = 1L;
	private TsoPanel innerPanel;
	
	public UiVScroller(XmlScrollPanel xmlPanel)
	{
		super(xmlPanel, Orientation.vertical);
		setLayout(new InnerLayout());
	}
	
	@Override
	public void layoutComponents() throws UiSchemeErrorException
	{
		// Rebuilding replaces any earlier inner panel, so repeated calls keep exactly one child.
		removeAll();
		innerPanel = new TsoPanel(getScheme());
		innerPanel.layoutComponents();
		add(innerPanel);
	}
	
	@Override
	protected void shift(int newOfs)
	{
		// Skipped until the component has a real size, so the offset stays unchanged before that.
		if(getWidth()<=0 || getHeight()<=0)
			return;
		
		if(newOfs == offset)
			return;
		
		offset = newOfs;
		doLayout();
		repaint();
	}
	
	@Override
	protected int snapOffset(int newOfs)
	{
		// Clamps to 0 .. contentLength - height (never below 0), e.g. content 500 and height 200
		// give at most 300.
		return newOfs <= 0 ? 0 : 
			( newOfs > getContentLength() - getHeight() ? 
			  	Math.max(0, getContentLength() - getHeight()) : 
				newOfs
			);	
	}

	@Override
	protected int getContentLength()
	{
		// Content length is 0 before layoutComponents has created the inner panel.
		return innerPanel == null ? 0 
				: innerPanel.getPreferredSize().height; 
	}

	
	@Override
	protected void lengthChanged(int newContainerLength)
	{
        doLayout();
        repaint();
	}
	
	//lays out only innerPanel(s)
	private class InnerLayout implements LayoutManager
	{
		@Override
		public void addLayoutComponent(String name, Component comp)
		{}

		@Override
		public void removeLayoutComponent(Component comp)
		{}

		@Override
		public Dimension preferredLayoutSize(Container parent)
		{
			return innerPanel.getPreferredSize();			
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			return new Dimension(10,10);
		}

		@Override
		public void layoutContainer(Container parent)
		{			
			if(parent.getWidth()<=0 || parent.getHeight()<=0)
				return;
			
			Dimension sz = innerPanel.getPreferredSize();
			// E.g. offset 120 puts the panel's top at -120, so its content from pixel 120 down
			// shows at the top.
			innerPanel.setBounds(0,-offset, getWidth(), sz.height);
		}		
	}	 
}
