/*
 * Popup that shows a receipt image through the ReceiptsModel registered as "receipts.list":
 * showReceipt stores the image in the model and opens the popup only if it is not already open, so
 * a receipt arriving while it is shown just replaces the picture.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiPictureModel;

public class ReceiptPopup extends UiPopupBox<Void> implements EscapeKeyListener
{
	private ReceiptsModel model;
	private boolean       nowVisible = false;

	public ReceiptPopup()
	{
		super(UiResources.getPanel("popup.receipts"), 60);
		model = (ReceiptsModel)MainFrame.findModel("receipts.list");
		((UiButton)panel.getById("btn.close")).addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onEscapePressed();
			}
		});
	}

	@Override
	public Void showModal()
	{
		// The flag is reset in finally so a later showReceipt can reopen the popup even if the
		// modal call throws.
		try
		{
			nowVisible = true;
			return super.showModal();
		}
		finally
		{
			nowVisible = false;
		}
	}

	public void showReceipt(BufferedImage receipt)
	{
		model.setImage(receipt);
		if (!nowVisible)
			showModal();
	}

	@Override
	public void onEscapePressed()
	{
		endModal(null);
	}

	public static class ReceiptsModel extends DefaultUiModel implements UiPictureModel
	{
		private BufferedImage receipt;

		public void setImage(BufferedImage receipt)
		{
			this.receipt = receipt;
			// Notifies the model's listeners of the new picture.
			fireModelChanged(1);
		}

		@Override
		public BufferedImage getPicture()
		{
			return receipt;
		}
	}
}
