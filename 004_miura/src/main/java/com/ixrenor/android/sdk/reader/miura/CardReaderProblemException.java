/*
 * Checked exception that carries a CardReaderProblem along with the message and an optional cause,
 * which getProblem returns.
 */
package com.ixrenor.android.sdk.reader.miura;

import com.ixrenor.android.sdk.reader.CardReaderProblem;

/**
 * A reader problem the presenter is told about through onReaderNotSupported.
 */
public class CardReaderProblemException extends Exception {

    /**
     * Set once by either constructor and never changed afterwards.
     */
    private final CardReaderProblem problem;

    public CardReaderProblemException(CardReaderProblem aProblem, String aMessage) {
        super(aMessage);
        problem = aProblem;
    }

    public CardReaderProblemException(CardReaderProblem aProblem, String aMessage, Throwable aCause) {
        super(aMessage, aCause);
        problem = aProblem;
    }

    public CardReaderProblem getProblem() {
        return problem;
    }
}
