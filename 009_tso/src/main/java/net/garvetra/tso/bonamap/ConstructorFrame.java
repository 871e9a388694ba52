/*
 * Builds the main window. It creates the connection and flow models before the panels and sizes
 * itself to 80% of the default screen, centred. Tools sit on the west side and a toolbar on top;
 * below the toolbar, a vertical split puts the scrolling flow view above the network log.
 */
package net.garvetra.tso.bonamap;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;

public class ConstructorFrame extends JFrame {
	private ToolsPanel toolsPanel;
	private FlowPanel flowPanel;
	private ToolbarPanel toolbar;
	private NetworkLogPanel networkLogPanel;
	private JSplitPane splitPanel;
	public static ConstructorFrame instance;

	public ConstructorFrame() {
		super(Constructor.getString("titles.frame"));
		instance = this;

		// Both constructors set their static instance. ConnectionModel's constructor also starts
		// its worker thread before any panel is built.
		new ConnectionModel();
		new FlowModel();
		
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		Rectangle screenBounds = GraphicsEnvironment
				.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice()
				.getDefaultConfiguration()
				.getBounds();
		// A 1920x1080 screen gives 1536x864, placed at (192,108) offset by the screen's own
		// origin.
		Rectangle windowBounds = new Rectangle(0, 0, screenBounds.width * 8 / 10, screenBounds.height * 8 / 10);
		windowBounds.setLocation(
				(screenBounds.width - windowBounds.width) / 2 + screenBounds.x,
				(screenBounds.height - windowBounds.height) / 2 + screenBounds.y);
		setBounds(windowBounds);

		toolsPanel = new ToolsPanel();
		add(toolsPanel, BorderLayout.WEST);
		
		JPanel panel = new JPanel(new BorderLayout());
		add(panel, BorderLayout.CENTER);
		
		toolbar = new ToolbarPanel();
		panel.add(toolbar, BorderLayout.NORTH);
		
		flowPanel = new FlowPanel();
		// The flow view scrolls only vertically.
		JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setViewportView(flowPanel);
		
		networkLogPanel = new NetworkLogPanel();
		splitPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, networkLogPanel);
		panel.add(splitPanel, BorderLayout.CENTER);
				
		add(panel, BorderLayout.CENTER);
		
		splitPanel.setContinuousLayout(true);
		// On resize, 90% of any extra height goes to the flow view and 10% to the log.
		splitPanel.setResizeWeight(0.9);
	}
}
