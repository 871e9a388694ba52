/*
 * Drives the search entry screen. Typed characters, backspace and suggestion picks all rebuild the
 * query through setSearchText, which updates the text field and asks SearchManager for up to five
 * suggestions held by the SearchSuggestModel found through MainFrame. Enter, the go button or a
 * picked suggestion calls goSearch. goSearch opens the results screen with the field text, or
 * opens the randomizer screen when running in cashier mode and the trimmed text equals a fixed
 * code.
 */
package net.garvetra.tso.ui.screens;

import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.context.RandomizerContext;
import net.garvetra.tso.ui.screens.context.SearchContext;
import net.garvetra.tso.ui.screens.context.SearchResultsContext;
import net.garvetra.tso.ui.screens.models.SearchSuggestModel;

public class SearchScreen extends BaseScreen<SearchContext> implements SearchSuggestModel.SuggestionListener, KeyboardListener {

    private static final String SEARCH_SUGGESTIONS = "search.suggestions";

    private static final String PANEL_KEYBOARD = "panel.keyboard";

    private static final String BTN_GO_SEARCH = "btn.goSearch";
    private static final String INPUT_SEARCH = "input.search";
    /**
     * Checked only in cashier run mode, against the trimmed query; a match opens the randomizer
     * instead of the results.
     */
    private static final String RANDOMIZE_MAGIC = "09051945";

    @UiAutowire
    private SearchManager searchManager;
    private UiTextField editSearch;

    private UiCompositePanel keyboardPanel;

    private KeyboardHelper keyboardHelper;

    private SearchSuggestModel suggestionsModel;

    /**
     * The widgets are looked up by id in the app.search panel. KeyboardHelper receives this
     * screen, which implements KeyboardListener, so the on-screen keyboard can feed
     * onCharacterTyped, onBackspace and onEnterPressed.
     */
    public SearchScreen() {
        super(UiResources.getPanel("app.search"), TsoScreen.search);
        editSearch = (UiTextField) getById(INPUT_SEARCH);

        ((UiButton) getById(BTN_GO_SEARCH)).addActionListener(e -> goSearch());

        keyboardPanel = getPanel(PANEL_KEYBOARD);
        keyboardHelper = new KeyboardHelper(this, keyboardPanel, config.getMainLanguage(), true);

        // The model is fetched by id and cast. Registering as its listener is what lets a picked
        // entry arrive in suggestionSelected.
        suggestionsModel = (SearchSuggestModel) MainFrame.findModel(SEARCH_SUGGESTIONS);
        suggestionsModel.addSuggestionListener(this);
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return true;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    /**
     * Every change to the query goes through here, so the field and the suggestion list stay in
     * step. Blank input skips the search call: for example, "  " trims to length 0 and the list is
     * set to an empty list. The text must be non-null because trim is called on it.
     */
    protected void setSearchText(String text) {
        editSearch.setText(text);
        editSearch.repaint();

        List<String> searchResults;

        if (text.trim().length() > 0) {
            searchResults = searchManager.suggest(text, 5);
        } else {
            searchResults = new ArrayList<>();
        }
        suggestionsModel.setSuggestions(searchResults);
        // Re-lays out the results wrapper so the changed suggestion list is drawn at its new size.
        getPanel("panel.results.wrapper").doLayout();
    }

    @Override
    public void suggestionSelected(String suggestion) {
        // The suggestion is trimmed and a single space is appended, so " milk" becomes "milk ".
        // That is the text goSearch then passes on.
        setSearchText(suggestion.trim() + " ");
        goSearch();
    }

    @Override
    public void showScreen(SearchContext context) {
        super.showScreen(context);
        editSearch.setSelected(true);
        // Restoring the context's query also refreshes the suggestions for it. getSearch must not
        // return null, since it is trimmed here and tested with isEmpty below.
        setSearchText(context.getSearch());

        // The keyboard is reset to the main language only when the screen opens with an empty
        // query.
        if (context.getSearch().isEmpty()) {
            keyboardHelper.switchKeyboardLanguage(config.getMainLanguage(), false);
        }
    }

    /**
     * The results context receives the untrimmed field text, including any trailing space; only
     * the cashier-mode comparison trims.
     */
    private void goSearch() {
        if(config.getRunMode() == XmlRunMode.cashier && editSearch.getText().trim().equals(RANDOMIZE_MAGIC)) {
            navigator.navigateTo(TsoScreen.randomizer, new RandomizerContext());
        } else {
            navigator.navigateTo(TsoScreen.searchResults, new SearchResultsContext(editSearch.getText()));
        }
    }

    @Override
    public void onBackspace() {
        // An empty field is ignored so that substring never gets an end index of -1. Otherwise the
        // last character is dropped and the suggestions are refreshed.
        if(!editSearch.getText().isEmpty()) {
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
    public boolean isSearchActive() {
        return false;
    }

    /**
     * Captures the current field text in a new context object.
     */
    @Override
    public SearchContext getCurrentContext() {
        return new SearchContext(editSearch.getText());
    }

}
