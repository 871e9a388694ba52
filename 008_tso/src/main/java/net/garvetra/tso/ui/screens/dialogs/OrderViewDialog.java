/*
 * Popup over the "popup.orderDetails" panel whose Integer result tells the caller which action was
 * picked: the print button yields RESULT_PRINT, the refund button RESULT_REFUND, and both the
 * close button and Escape end the modal with null.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;

public class OrderViewDialog extends UiPopupBox<Integer> implements EscapeKeyListener
{
	/**
	 * Result codes returned from showModal, kept apart from the null that close and Escape
	 * produce, so a caller can tell a dismissal from either action.
	 */
	public static final int RESULT_PRINT  = 1;
	public static final int RESULT_REFUND = 2;

	public OrderViewDialog()
	{
		super(UiResources.getPanel("popup.orderDetails"), 0);
		((UiButton)panel.getById("btn.close")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				endModal(null);
			}
		});
		((UiButton)panel.getById("btn.print")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				endModal(RESULT_PRINT);
			}
		});
		((UiButton)panel.getById("btn.refund")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				endModal(RESULT_REFUND);
			}
		});
	}

	@Override
	public void onEscapePressed()
	{
		endModal(null);
	}
}
