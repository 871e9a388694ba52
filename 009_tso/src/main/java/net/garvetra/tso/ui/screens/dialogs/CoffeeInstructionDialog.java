/*
 * Shows a coffee-making instruction panel whose three steps light up one after another, and then
 * ends itself as if the view-receipt button were pressed. showModal resets the highlight to step
 * one and starts a background thread running ChangeCurrentInstruction. That thread sleeps between
 * steps and posts each change to the Swing event thread. The volatile currentInstruction field
 * links the two: every showing replaces it, and a step runs only if its runner is still the
 * current one, so a thread left over from an earlier showing does nothing. The step timings and
 * texts are set once in the constructor, depending on whether the coffee maker reports Necta.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class CoffeeInstructionDialog extends UiPopupBox<Boolean> implements MouseInterceptor {

	private static final String BTN_VIEW_RECEIPT = "btn.view.receipt";
	private static final String PANEL_COFFEE_VIDEO = "panel.coffee.video";
	private static final String PANEL_INSTRUCTIONS = "panel.instructions";
	private static final String BTN_NEW_ORDER = "btn.new.order";
	private static final String LABEL_POINT_THREE = "label.point_three";
	private static final String PANEL_RPOINT_THREE = "panel.rpoint_three";
	private static final String LABEL_RPOINT_THREE = "label.rpoint_three";
	private static final String LABEL_POINT_TWO = "label.point_two";
	private static final String PANEL_RPOINT_TWO = "panel.rpoint_two";
	private static final String LABEL_RPOINT_TWO = "label.rpoint_two";
	private static final String LABEL_POINT_ONE = "label.point_one";
	private static final String PANEL_RPOINT_ONE = "panel.rpoint_one";
	private static final String LABEL_RPOINT_ONE = "label.rpoint_one";
	private TsoPanel panelInstructions;
	private TsoPanel panelVideo;
	private CoffeeMaker coffeeMaker;

	UiLabel labelRPoint1;
	TsoPanel panelRPoint1;
	UiLabel labelPoint1;

	UiLabel labelRPoint2;
	TsoPanel panelRPoint2;
	UiLabel labelPoint2;

	UiLabel labelRPoint3;
	TsoPanel panelRPoint3;
	UiLabel labelPoint3;

	/**
	 * Kept across showings. The constructors are private, so outside code gets the dialog only
	 * through getCoffeeInstructionDialog.
	 */
	static CoffeeInstructionDialog dialog;

	private volatile ChangeCurrentInstruction currentInstruction;

	public static CoffeeInstructionDialog getCoffeeInstructionDialog() {
		if (dialog == null) {
			dialog = new CoffeeInstructionDialog();
		}
		return dialog;
	}

	private CoffeeInstructionDialog() {
		this(UiResources.getPanel("popup.coffee.instruction"), 0);
		// Presets the inherited result to true, the same value that endModal substitutes for null.
		this.result = true;
	}

	private CoffeeInstructionDialog(XmlPanel scheme, int autocloseSeconds) {
		super(scheme, autocloseSeconds);
		coffeeMaker = Main.findService(CoffeeMaker.class);
		panelVideo = (TsoPanel) panel.getById(PANEL_COFFEE_VIDEO);
		panelInstructions = (TsoPanel) panel.getById(PANEL_INSTRUCTIONS);
		// Fills the panel area with a white rounded rectangle with 40-pixel corner arcs and
		// reserves no insets. Borders are painted before children, so the instruction content
		// appears on top of it.
		panelInstructions.setBorder(new Border() {
			public void paintBorder(java.awt.Component c, java.awt.Graphics g, int x, int y, int width, int height) {

				java.awt.Graphics2D g2d = (java.awt.Graphics2D) g;
				g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
						java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

				g2d.setColor(Color.WHITE);
				g2d.fillRoundRect(0, 0, width, height, 40, 40);

			}

			public boolean isBorderOpaque() {
				return false;
			}

			public java.awt.Insets getBorderInsets(java.awt.Component c) {
				return CustomBordersFactory.zeroInsets;
			}
		});

		labelRPoint1 = (UiLabel) panel.getById(LABEL_RPOINT_ONE);
		panelRPoint1 = (TsoPanel) panel.getById(PANEL_RPOINT_ONE);
		// Each step's round panel gets a green round border built from that step's number label.
		panelRPoint1.setBorder(new CustomBordersFactory.GreenRoundBorder(labelRPoint1));
		labelPoint1 = (UiLabel) panel.getById(LABEL_POINT_ONE);

		labelRPoint2 = (UiLabel) panel.getById(LABEL_RPOINT_TWO);
		panelRPoint2 = (TsoPanel) panel.getById(PANEL_RPOINT_TWO);
		panelRPoint2.setBorder(new CustomBordersFactory.GreenRoundBorder(labelRPoint2));
		labelPoint2 = (UiLabel) panel.getById(LABEL_POINT_TWO);

		labelRPoint3 = (UiLabel) panel.getById(LABEL_RPOINT_THREE);
		panelRPoint3 = (TsoPanel) panel.getById(PANEL_RPOINT_THREE);
		panelRPoint3.setBorder(new CustomBordersFactory.GreenRoundBorder(labelRPoint3));
		labelPoint3 = (UiLabel) panel.getById(LABEL_POINT_THREE);

		UiButton btnNewOrder = (UiButton) panel.getById(BTN_NEW_ORDER);
		btnNewOrder.addActionListener((e) -> {
			endModal(true);
		});

		UiButton btnViewReceipt = (UiButton) panel.getById(BTN_VIEW_RECEIPT);
		btnViewReceipt.addActionListener((e) -> {
			endModal(false);
		});
		panel.addClickListener((e) -> {
			System.out.println("???");
		});
		JLabel video = new JLabel(UiResources.getCoffeeVideoGif());
		panelVideo.add(video, "grow, push, align center");
		// On Necta, step two lights after 400 ms, step three 10000 ms later, and the receipt click
		// comes 2000 ms after that, 12400 ms in total. The video and stop caption are also hidden.
		// Otherwise the total is 5500 + 7000 + 6000 = 18500 ms.
		if (coffeeMaker.isNecta()) {
			THIRD_STEP = 2000;
			SECOND_STEP = 10000;
			FIRST_STEP = 400;
			labelPoint1.setText(TextResources.getString("captions.coffee.instruction.necta.step.1"));
			labelPoint2.setText(TextResources.getString("captions.coffee.instruction.necta.step.2"));
			labelPoint3.setText(TextResources.getString("captions.coffee.instruction.necta.step.3"));
			panel.getById("label.stop.coffee").setVisible(false);
			video.setVisible(false);
			panelVideo.setVisible(false);
		} else {
			THIRD_STEP = 6000;
			SECOND_STEP = 7000;
			FIRST_STEP = 5500;
			video.setVisible(true);
		}
	}

	/**
	 * Puts the highlight back on step one, so a repeat showing does not start on the step where
	 * the previous one ended.
	 */
	public Boolean showModal() {
		labelRPoint2.setSelected(false);
		labelPoint2.setSelected(false);

		labelRPoint3.setSelected(false);
		labelPoint3.setSelected(false);

		labelRPoint1.setSelected(true);
		labelPoint1.setSelected(true);
		panelInstructions.repaint();
		panelVideo.revalidate();
		panelVideo.repaint();

		// The runner is stored before its thread starts, so its first step already finds itself
		// current, and any older runner stops acting.
		currentInstruction = new ChangeCurrentInstruction();
		Thread instruction = new Thread(currentInstruction);
		instruction.start();
		return super.showModal();
	}

	/**
	 * Null is replaced with true, so only an explicit false from the view-receipt button reaches
	 * the base as false.
	 */
	public void endModal(Boolean result) {
		if (result == null) {
			result = true;
		}
		super.endModal(result);
	}

	/**
	 * These defaults match the non-Necta timings. The constructor body runs after field
	 * initializers and sets them either way.
	 */
	private int THIRD_STEP = 6000;
	private int SECOND_STEP = 7000;
	private int FIRST_STEP = 5500;


	/**
	 * Highlights the instruction points one after another, then presses the
	 * view receipt button.
	 */
	class ChangeCurrentInstruction implements Runnable {
		/**
		 * An interrupted sleep is printed, and the next highlight then follows at once.
		 */
		public void run() {
			try {
				Thread.sleep(FIRST_STEP);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			whileCurrent(() -> {
				labelRPoint1.setSelected(false);
				labelPoint1.setSelected(false);

				labelRPoint2.setSelected(true);
				labelPoint2.setSelected(true);
				panelInstructions.repaint();
			});
			try {
				Thread.sleep(SECOND_STEP);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			whileCurrent(() -> {
				labelRPoint2.setSelected(false);
				labelPoint2.setSelected(false);

				labelRPoint3.setSelected(true);
				labelPoint3.setSelected(true);
				panelInstructions.repaint();
			});

			// The automatic click sits inside the try, so an interrupt during the last wait skips
			// it. The click itself ends the dialog with false.
			try {
				Thread.sleep(THIRD_STEP);
				whileCurrent(() -> ((UiButton) panel.getById(BTN_VIEW_RECEIPT)).doClick());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs a step on the event thread, unless a later showing has started its own instruction.
		 */
		private void whileCurrent(Runnable step) {
			SwingUtilities.invokeLater(() -> {
				if (currentInstruction == this) {
					step.run();
				}
			});
		}
	}
	
	/**
	 * Calls the action with a null event before showing, so the action must not rely on its
	 * ActionEvent.
	 */
	public Boolean showModal(ActionListener action) {
		action.actionPerformed(null);
		return showModal();
	}
}
