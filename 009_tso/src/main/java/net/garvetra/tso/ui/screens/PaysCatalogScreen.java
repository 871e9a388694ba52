/*
 * Shows the provider catalog: a scrolling list of groups and a grid of providers, each paged with
 * a pair of buttons. The active group lives in a shared model fetched by name. showScreen selects
 * the group from the context, or the first catalog group if the context has none.
 * getCurrentContext wraps that group so it can be passed back to showScreen.
 */
package net.garvetra.tso.ui.screens;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.components.UiVScrollPanel;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;
import net.garvetra.tso.ui.screens.models.PaysGroupsModel;

public class PaysCatalogScreen extends BaseScreen<PaysScreenContext> implements PaymentHeaderScreen {
	private static final String BTN_SCROLL_RIGHT = "btn.scrollRight";
	private static final String BTN_SCROLL_LEFT = "btn.scrollLeft";
	private static final String BTN_SCROLL_DOWN = "btn.scrollDown";
	private static final String BTN_SCROLL_UP = "btn.scrollUp";
	@UiAutowire
	private ContentManager contentManager;

	/**
	 * Looked up once when the screen is constructed and shared with any other user of the
	 * "pays.groups" model.
	 */
	private PaysGroupsModel groupModel =
			(PaysGroupsModel)MainFrame.findModel("pays.groups");

	public PaysCatalogScreen() {
		super(UiResources.getPanel("screen.paysCatalog"), TsoScreen.paysCatalog);
		// Up and down buttons page the group list, and left and right buttons page the provider
		// grid.
		UiVScrollPanel catsPanel = (UiVScrollPanel) getPanel("scroll.cats");
		((UiButton)getById(BTN_SCROLL_UP)).addActionListener((e) -> catsPanel.scrollLess());
		((UiButton)getById(BTN_SCROLL_DOWN)).addActionListener((e) -> catsPanel.scrollMore());
		UiScrollGridPanel grid =
				(UiScrollGridPanel) getPanel("providers.grid");
		((UiButton)getById(BTN_SCROLL_LEFT)).addActionListener((e) -> grid.scrollLess());
		((UiButton)getById(BTN_SCROLL_RIGHT)).addActionListener((e) -> grid.scrollMore());
	}

	@Override
	public void showScreen(PaysScreenContext context) {
		super.showScreen(context);
		// The group in the context wins; otherwise the first catalog group is used; with an empty
		// catalog the active group is left as it was.
		if (context.getGroup() != null) {
			groupModel.setActiveGroup(context.getGroup());
		} else if (!contentManager.getProvidersCatalog().getGroups().isEmpty()) {
			// no group requested: fall back to the first catalog group
			groupModel.setActiveGroup((XmlProvidersGroup) contentManager
					.getProvidersCatalog().getGroups().get(0));
		}
	}

	@Override
	public PaysScreenContext getCurrentContext() {
		// Wraps the model's current group, so passing this context back to showScreen selects that
		// group again.
		return new PaysScreenContext(groupModel.getGroup());
	}

	@Override
	protected boolean isBackAndHomeExists() {
		return true;
	}

	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	public boolean isSearchActive() {
		return false;
	}
}
