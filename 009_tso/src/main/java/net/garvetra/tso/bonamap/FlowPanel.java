/*
 * Draws the model's actions as a grid of equal-sized cards joined by arrows, and turns clicks on a
 * card into selection changes on FlowModel.instance. A FlowModel data change rebuilds the cards
 * through refreshActions, which keeps card i bound to action i. Selection changes and execution
 * progress from ConnectionModel only trigger a repaint, which draws the red selection frame and
 * the running icon over the cards. The nested layout wraps cards into rows that fit the panel
 * width, and rows scroll vertically inside a scroll pane. Both FlowModel.instance and
 * ConnectionModel.instance are read in the constructor, so they must exist first.
 */
package net.garvetra.tso.bonamap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.ActionsSet;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.Section;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.Target;

public class FlowPanel extends JPanel implements Scrollable {
	/**
	 * Spacing between cards and around the edges; paintComponent also turns connectors at half of
	 * gapX.
	 */
	private static int gapX = 20;
	private static int gapY = 20;

	/**
	 * Icons for sections
	 */
	private static Map<Section, ImageIcon> sectionIcons = new HashMap<Section, ImageIcon>();
	/**
	 * Icons
	 */
	private static Map<Target, ImageIcon> actionIcons = new HashMap<Target, ImageIcon>();
	private BufferedImage iconRunning;
	/**
	 * Index of the action being executed, or -1 when nothing runs; only the execution listener
	 * changes it.
	 */
	private int runningStep = -1;
	
	/**
	 * Flow layout manager
	 */
	public static class FlowLayout implements LayoutManager {
		@Override
		public void addLayoutComponent(String name, Component comp) {
		}
		
		@Override
		public void removeLayoutComponent(Component comp) {
		}
		
		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// The preferred size is the bounding box of all placed cells, at least 100 by 100,
			// plus one gap of margin on the right and bottom.
			List<Rectangle> rectangles = calcPositions(parent);
			
			int w = 100, h = 100;
			for(Rectangle r : rectangles) {
				if(r.x + r.width > w) {
					w = r.x + r.width;
				}
				if(r.y + r.height > h) {
					h = r.y + r.height;
				}
			}
			System.out.println("PrefSize: "+(w+gapX)+":"+(h+gapY));
			return new Dimension(w + gapX, h + gapY);
		}
		
		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return new Dimension(100, 100);
		}
		
		@Override
		public void layoutContainer(Container parent) {
			// Rectangle i belongs to component i, because calcPositions builds them in component
			// order.
			List<Rectangle> rectangles = calcPositions(parent);
			for(int i = 0; i < rectangles.size(); i++) {
				parent.getComponent(i).setBounds(rectangles.get(i));
			}
		}

		/**
		 * Every cell gets the same size: the largest preferred width and the largest preferred
		 * height among the children. Cells go left to right while their right edge stays below the
		 * parent width, then wrap to a new row. For example, with width 500 and cells 150 wide, x
		 * runs 20 then 190; at 360 the right edge 510 is not below 500, so the third cell goes to
		 * x = 20 on the next row and the fourth to 190.
		 */
		private List<Rectangle> calcPositions(Container parent) {
			List<Rectangle> result = new ArrayList<Rectangle>();
			int lastX = gapX;
			int lastY = gapY;
			int col = 0;
			Dimension size = null;
			for(int i = 0;i<parent.getComponentCount();i++){
				if(size==null){
					size = parent.getComponent(i).getPreferredSize();
				}else{
					Dimension sz = parent.getComponent(i).getPreferredSize();
					if(sz.width>size.width){
						size.width = sz.width;
					}
					if(sz.height>size.height){
						size.height = sz.height;
					}
				}
			}
			
			for(int i = 0; i < parent.getComponentCount(); i++) {
				Component comp = parent.getComponent(i);
				Rectangle r;
				if(lastX + size.width < parent.getWidth()) {
					r = new Rectangle(lastX, lastY, size.width, size.height);
					lastX += size.width + gapX;
					col++;
				} else {
					// col only counts cells that fit, so this branch runs while no cell has fit
					// yet, for example while the parent still has width 0; each cell then gets a
					// row of its own.
					if(col == 0) {
						// after break, small gap
						r = new Rectangle(gapX, lastY, size.width, size.height);
						lastY += size.height + gapY;
						lastX = gapX;
					} else {
						// after connector, big gap
						lastY += size.height + gapY;
						r = new Rectangle(gapX, lastY, size.width, size.height);
						// The next cell starts one cell and one gap after gapX, so the new row
						// continues like a normal one.
						lastX = size.width + gapX * 2;
					}
				}
				result.add(r);
			}
			return result;
		}
	}

	/**
	 * One card showing an action's section and time, plus the on/off state and speed of the screw,
	 * mixer and pump. It must be a direct child of FlowPanel, because clicks are forwarded by
	 * casting the parent.
	 */
	public static class ActionPanel extends JPanel implements ActionListener {
		private JLabel iconSection;
		private JLabel labelTime;

		private JLabel iconScrew;
		private JLabel iconMixer;
		private JLabel labelScrewSpeed;
		private JLabel labelMixerSpeed;

		private JLabel iconPump;
		private JLabel labelPumpSpeed;
		private ActionsSet actions;

		public ActionPanel() {
			super(new MigLayout("fillx"));
			this.setBorder(new javax.swing.border.EtchedBorder(EtchedBorder.LOWERED));
			iconSection = new JLabel();
			add(iconSection);
			labelTime = new JLabel();
			add(labelTime, "wrap, growx");
			
			// actionIcons must already be filled; the FlowPanel constructor does this before any
			// card is created.
			iconScrew = new JLabel(actionIcons.get(Target.SCREW));
			add(iconScrew);
			labelScrewSpeed = new JLabel();
			add(labelScrewSpeed, "wrap");

			iconMixer = new JLabel(actionIcons.get(Target.MIXER));
			add(iconMixer);
			labelMixerSpeed = new JLabel();
			add(labelMixerSpeed, "wrap");
			
			iconPump = new JLabel(actionIcons.get(Target.PUMP));
			add(iconPump);
			labelPumpSpeed = new JLabel();
			add(labelPumpSpeed, "wrap");
			
			// The detail rows start hidden and appear only once setActions receives an action with
			// a section.
			iconPump.setVisible(false);
			iconMixer.setVisible(false);
			iconScrew.setVisible(false);
			labelMixerSpeed.setVisible(false);
			labelPumpSpeed.setVisible(false);
			labelScrewSpeed.setVisible(false);
			
			// Every label and the panel itself send a click to actionPerformed(null), so a click
			// anywhere on the card selects it.
			for(int i = 0; i < getComponentCount(); i++) {
				if(getComponent(i) instanceof JLabel) {
					((JLabel)getComponent(i)).addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							ActionPanel.this.actionPerformed(null);
						}
					});
				}
			}
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					ActionPanel.this.actionPerformed(null);
				}
			});
		}

		public ActionsSet getActions() {
			return actions;
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(100, 100);
		}
		@Override
		public Dimension getPreferredSize() {
			// Asks the MigLayout directly, so FlowLayout sizes cells from the card's current
			// content.
			return getLayout().preferredLayoutSize(this);
		}

		public void setActions(ActionsSet actions) {
			this.actions = actions;
			
			// Without a section the detail rows are hidden, and labelTime is cleared.
			if(actions.getSection()==null) {
				iconSection.setIcon(null);
				labelTime.setText("");
				iconPump.setVisible(false);
				iconMixer.setVisible(false);
				iconScrew.setVisible(false);
				labelMixerSpeed.setVisible(false);
				labelPumpSpeed.setVisible(false);
				labelScrewSpeed.setVisible(false);
				return;
			}
			
			iconPump.setVisible(true);
			iconMixer.setVisible(true);
			iconScrew.setVisible(true);
			labelMixerSpeed.setVisible(true);
			labelPumpSpeed.setVisible(true);
			labelScrewSpeed.setVisible(true);
			iconSection.setIcon(sectionIcons.get(actions.getSection()));
			labelTime.setText(String.format("%d ms", actions.getTime()));

			// A null switch value is shown as a disabled, i.e. off, icon.
			if(actions.get(Target.PUMP)!=null) {
				iconPump.setEnabled((Boolean)actions.get(Target.PUMP));
			} else {
				iconPump.setEnabled(false);
			}
			if(actions.get(Target.MIXER)!=null) {
				iconMixer.setEnabled((Boolean)actions.get(Target.MIXER));
			} else {
				iconMixer.setEnabled(false);
			}
			if(actions.get(Target.SCREW)!=null) {
				iconScrew.setEnabled((Boolean)actions.get(Target.SCREW));
			} else {
				iconScrew.setEnabled(false);
			}

			// Water and mixer speeds are shown as percentages and the screw speed as a bare
			// number; a null value shows as zero.
			if(actions.get(Target.WATER_SPEED)!=null) {
				labelPumpSpeed.setText(String.format("%d%%", (Integer)actions.get(Target.WATER_SPEED)));
			} else {
				labelPumpSpeed.setText("0%");
			}
			if(actions.get(Target.MIXER_SPEED)!=null) {
				labelMixerSpeed.setText(String.format("%d%%", (Integer)actions.get(Target.MIXER_SPEED)));
			} else {
				labelMixerSpeed.setText("0%");
			}
			if(actions.get(Target.SCREW_SPEED)!=null) {
				labelScrewSpeed.setText(String.format("%d", (Integer)actions.get(Target.SCREW_SPEED)));
			} else {
				labelScrewSpeed.setText("0");
			}
		}

		/**
		 * The event argument is ignored; the parent decides whether this click selects or
		 * deselects the card.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			((FlowPanel)getParent()).flowActionSelected(this);
		}
	}

	public FlowPanel() {
		this.setLayout(new FlowLayout());
		this.setOpaque(true);
		// The icons go into static maps shared by all cards, and they are loaded before
		// refreshActions creates any card, since card constructors read them.
		sectionIcons.put(Section.COFFEE, new ImageIcon(Constructor.loadImage("flow_coffee")));
		sectionIcons.put(Section.MIXER_LEFT, new ImageIcon(Constructor.loadImage("flow_left_mixer")));
		sectionIcons.put(Section.MIXER_RIGHT, new ImageIcon(Constructor.loadImage("flow_right_mixer")));
		sectionIcons.put(Section.WATER, new ImageIcon(Constructor.loadImage("flow_water")));
		actionIcons.put(Target.MIXER, new ImageIcon(Constructor.loadImage("flow_mixer")));
		actionIcons.put(Target.SCREW, new ImageIcon(Constructor.loadImage("flow_screw")));
		actionIcons.put(Target.PUMP, new ImageIcon(Constructor.loadImage("flow_pump")));
		iconRunning = Constructor.loadImage("icon_run");
		// Data changes rebuild the cards, while selection changes only repaint, because the
		// selection frame is drawn in paintComponent.
		FlowModel.instance.addChangeListener(()->refreshActions());
		FlowModel.instance.addSelectionListener(()->repaint());
		// Progress only moves the running marker; failure and completion both clear it with -1.
		ConnectionModel.instance.addExecListener(new ConnectionModel.ExecutionListener() {
			
			@Override
			public void onRunningFailed(String msg) {
				runningStep = -1;
				repaint();
			}
			
			@Override
			public void onRunning(int step) {
				runningStep = step;
				repaint();
			}
			
			@Override
			public void onRunFinished() {
				runningStep = -1;
				repaint();
			}
		});
		refreshActions();
	}
	
	/**
	 * Reuses existing cards by index, adds cards for new actions and removes surplus ones from the
	 * end, so card i always shows action i. revalidate reruns FlowLayout, and repaint redraws the
	 * connectors and markers.
	 */
	public void refreshActions(){
		List<ActionsSet> actions = FlowModel.instance.getActions();
		for(int i = 0; i < actions.size(); i++) {
			if(i < getComponentCount()) {
				((ActionPanel)getComponent(i)).setActions(actions.get(i));
			} else {
				ActionPanel panel = new ActionPanel();
				add(panel);
				panel.setActions(actions.get(i));
			}
		}
		while(getComponentCount() > actions.size()) {
			remove(getComponentCount() - 1);
		}
		revalidate();
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(Color.black);
		// Draws one arrow from each card to the next in list order.
		for(int i = 0; i < getComponentCount() - 1; i++) {
			Rectangle r1 = getComponent(i).getBounds();
			Rectangle r2 = getComponent(i + 1).getBounds();
			// The next card is in the same row, so a straight arrow crosses the gap; its head is
			// two strokes reaching 10 px back and 5 px up and down.
			if(r1.x < r2.x) {
				int y = r1.y + r1.height / 2;
				g2.drawLine(r1.x + r1.width + 1, y, r2.x - 2, y);
				g2.drawLine(r2.x - 2, y, r2.x - 12, y - 5);
				g2.drawLine(r2.x - 2, y, r2.x - 12, y + 5);
			} else {
				// The next card is on a new row. The line leaves r1 to the right by half a gap,
				// drops to y3 midway between the bottom of r1 and the top of r2, and runs left to
				// half a gap before r2. It then drops to the middle of r2 and enters it. If r1
				// ends at y 120 and r2 starts at 140, y3 is 130.
				int y1 = r1.y + r1.height / 2;
				int y2 = r2.y + r2.height / 2;
				int y3 = (r1.y + r1.height + r2.y) / 2;
				g2.drawLine(r1.x + r1.width + 1, y1, r1.x + r1.width + gapX / 2, y1);
				g2.drawLine(r1.x + r1.width + gapX / 2, y1, r1.x + r1.width + gapX / 2, y3);
				g2.drawLine(r1.x + r1.width + gapX / 2, y3, r2.x - gapX / 2, y3);
				g2.drawLine(r2.x - gapX / 2, y3, r2.x - gapX / 2, y2);
				g2.drawLine(r2.x - gapX / 2, y2, r2.x - 1, y2);
				g2.drawLine(r2.x - 1, y2, r2.x - 11, y2 - 5);
				g2.drawLine(r2.x - 1, y2, r2.x - 11, y2 + 5);
			}
		}
		for(int i = 0; i < getComponentCount(); i++) {
			// Cards are matched to the selection by identity, and the frame is drawn two pixels
			// outside the card.
			if(((ActionPanel)getComponent(i)).getActions()==FlowModel.instance.getSelected()) {
				g2.setColor(Color.red);
				Rectangle r = getComponent(i).getBounds();
				g2.drawRect(r.x - 2, r.y - 2, r.width + 2, r.height + 2);
				break;
			}
		}
		// The running icon sits 16 px above the step's card and is not drawn when that step has no
		// card.
		if(runningStep!=-1 && runningStep<getComponentCount()) {
			Rectangle r = getComponent(runningStep).getBounds();
			g2.drawImage(iconRunning, r.x, r.y-16, null);
		}
	}

	/**
	 * Clicking the card that is already selected clears the selection; clicking any other card
	 * selects it.
	 */
	public void flowActionSelected(ActionPanel selected) {
		if(selected.getActions()==FlowModel.instance.getSelected()) {
			FlowModel.instance.setSelected(null);
		} else {
			FlowModel.instance.setSelected(selected.getActions());
		}
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getLayout().preferredLayoutSize(this);
	}

	/**
	 * Scrolling moves 50 pixels per unit and per block in either direction.
	 */
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 50;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 50;
	}

	/**
	 * Tracking the viewport width makes the panel as wide as the visible area, so calcPositions
	 * wraps rows to it, while height follows the preferred size and scrolls.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

}
