/*
 * Carries a search string between screens; the no-argument constructor uses an empty string rather
 * than null.
 */
package net.garvetra.tso.ui.screens.context;

public class SearchContext implements ScreenContext {
    private String search;

    public SearchContext(String search) {
        this.search = search;
    }

    public SearchContext() {
        this.search = "";
    }

    public String getSearch() {
        return search;
    }
}
