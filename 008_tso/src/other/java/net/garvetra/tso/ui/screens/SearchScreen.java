/*
 * Search input screen fed by an on-screen keyboard. Every edit goes through setSearchText, which
 * updates the field and refreshes up to five suggestions. Enter, the search button or a picked
 * suggestion navigate to search results. In cashier run mode, one fixed text opens the randomizer
 * screen instead. Back and home buttons navigate away.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.context.RandomizerContext;
import net.garvetra.tso.ui.screens.context.SearchContext;
import net.garvetra.tso.ui.screens.context.SearchResultsContext;
import net.garvetra.tso.ui.screens.models.SearchSuggestModel;

public class SearchScreen extends BaseScreen<SearchContext> implements 
	SearchSuggestModel.SuggestionListener, KeyboardListener {

	/**
	 * Compared with the trimmed input only in cashier run mode.
	 */
	private static final String RANDOMIZE_MAGIC = "09051945";
	
	private SearchManager searchManager;
	private UiTextField editSearch;
	private UiCompositePanel keyboardPanel;
	private SearchSuggestModel suggestionsModel;
	private KeyboardHelper keyboardHelper;
	
	public SearchScreen() {
		super(UiResources.getPanel("app.search"), TsoScreen.search);
		searchManager = Main.findService(SearchManager.class);
		editSearch = (UiTextField)getById("input.search");
		
		((UiButton)getById("btn.goBack")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		((UiButton)getById("btn.goHome")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		((UiButton)getById("btn.goSearch")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				goSearch();
			}
		});
		keyboardPanel = getPanel("panel.keyboard");
		// The helper reports keys back to this screen through the KeyboardListener methods below.
		keyboardHelper = new KeyboardHelper(this, (TsoPanel)keyboardPanel, config.getMainLanguage(), true);
		suggestionsModel = (SearchSuggestModel)MainFrame.findModel("search.suggestions");
		// Picking a suggestion calls suggestionSelected, which runs the search at once.
		suggestionsModel.addSuggestionListener(this);
	}

	protected void setSearchText(String text) {
		editSearch.setText(text);
		editSearch.repaint();
		List<String> searchResults;
		// Blank or whitespace-only text clears the suggestions without querying the search
		// manager.
		if (text.trim().length() > 0) {
			searchResults = searchManager.suggest(text, 5);
		} else {
			searchResults = new ArrayList<String>();
		}
		suggestionsModel.setSuggestions(searchResults);
		// Relayout is needed because the number of suggestions may have changed.
		UiCompositePanel container = getPanel("panel.results.wrapper");
		container.doLayout();
	}
	
	@Override
	public void suggestionSelected(String suggestion) {
		// Trims the suggestion and appends one space: "  milk " becomes "milk ".
		setSearchText(suggestion.trim() + " ");
		goSearch();
	}

	@Override
	public void showScreen(SearchContext context) {
		super.showScreen(context);
		editSearch.setSelected(true);
		setSearchText(context.getSearch());
		// The keyboard is reset to the main language only when the screen opens with empty text.
		if (context.getSearch().isEmpty()) {
			keyboardHelper.switchKeyboardLanguage(config.getMainLanguage(), false);
		}
	}

	private void goSearch() {
		if (config.getRunMode() == XmlRunMode.cashier 
				&& editSearch.getText().trim().equals(RANDOMIZE_MAGIC)) {
			navigator.navigateTo(TsoScreen.randomizer, new RandomizerContext());
		} else {
			navigator.navigateTo(TsoScreen.searchResults, new SearchResultsContext(editSearch.getText()));
		}
	}

	@Override
	public void onBackspace() {
		// Guards the substring call on empty text; "tea" becomes "te".
		if (!editSearch.getText().isEmpty()) {
			setSearchText(editSearch.getText().substring(0, editSearch.getText().length() - 1));
		}
	}
	@Override
	public void onEnterPressed() {
		goSearch();
	}
	@Override
	public void onCharacterTyped(char ch) {
		setSearchText(editSearch.getText() + ch);
	}

	@Override
	protected boolean isSearchActive() {
		return false;
	}
	
	@Override
	public SearchContext getCurrentContext() {
		// Captures the current text, so a screen restored from this context shows the same query.
		return new SearchContext(editSearch.getText());
	}
}
