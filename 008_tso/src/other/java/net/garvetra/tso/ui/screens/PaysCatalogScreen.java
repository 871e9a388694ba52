/*
 * Shows the provider catalog as a vertically scrolling list of groups and a horizontally scrolling
 * provider grid, each moved by its own pair of buttons. showScreen selects the group named in the
 * context and otherwise falls back to the first group of the catalog. getCurrentContext wraps the
 * model's active group in a new context.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;
import net.garvetra.tso.ui.screens.models.PaysGroupsModel;

public class PaysCatalogScreen extends BaseScreen<PaysScreenContext> {

	private ContentManager contentManager;
	private ScreenNavigator navigator;
	private PaysGroupsModel groupModel;
	
	public PaysCatalogScreen() {
		super(UiResources.getPanel("screen.paysCatalog"), TsoScreen.paysCatalog);
		
		contentManager = Main.findService(ContentManager.class);
		navigator = Main.findService(ScreenNavigator.class);
		
		// The group model is looked up by id and shared; this screen only sets and reads its
		// active group.
		groupModel = (PaysGroupsModel) MainFrame.findModel("pays.groups");
		
		// Final so the anonymous listeners below can capture it.
		final UiVScrollPanel catsPanel = (UiVScrollPanel) getPanel("scroll.cats");
		
		((UiButton) getById("btn.scrollUp")).addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				catsPanel.scrollLess();
			}
		});
		((UiButton) getById("btn.scrollDown")).addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				catsPanel.scrollMore();
			}
		});
		
		final UiScrollGridPanel grid = (UiScrollGridPanel)getPanel("providers.grid");
		
		((UiButton) getById("btn.scrollLeft")).addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				grid.scrollLess();
			}
		});
		((UiButton) getById("btn.scrollRight")).addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				grid.scrollMore();
			}
		});
		
		((UiButton) getById("btn.goBack")).addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		
		((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
	}
	
	@Override
	public void showScreen(PaysScreenContext context) {
		super.showScreen(context);
		
		// The context must be non-null, since it is read here. If it names no group and the
		// catalog is empty, the model keeps whatever group it already had.
		if (context.getGroup() != null)
			groupModel.setActiveGroup(context.getGroup());
		else if (!contentManager.getProvidersCatalog().getGroups().isEmpty())
			groupModel.setActiveGroup((XmlProvidersGroup) contentManager.getProvidersCatalog().getGroups().get(0));
		
	}
	
	@Override
	public PaysScreenContext getCurrentContext() {
		// Builds a new context on each call from the group that is active right now.
		return new PaysScreenContext(groupModel.getGroup());
	}
}
