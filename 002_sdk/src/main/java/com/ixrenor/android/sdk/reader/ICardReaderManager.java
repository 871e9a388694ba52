/*
 * Contract for a reader manager. init receives the context, the reader info, the presenter, and
 * the amount and currency. The other methods follow activity lifecycle callbacks, plus one that
 * copies out the reader's log.
 */
package com.ixrenor.android.sdk.reader;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;

public interface ICardReaderManager {

    void init(Context aContext, CardReaderInfo aReaderInfo, ICardReaderPresenter aPresenter, BigDecimal aAmount, String aCurrency);

    void onActivityCreate(Context aContext, Bundle aSavedInstanceState);

    void onActivityPause();

    void onActivityResume();

    void onActivityDestroy();

    /**
     * Copies the reader's own log (mpi.log) out of the reader.
     */
    void saveMpiLog();

}
