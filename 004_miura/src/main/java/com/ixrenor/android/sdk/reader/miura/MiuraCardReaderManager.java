/*
 * Ties a Miura Bluetooth reader connection to the activity lifecycle. onActivityResume registers a
 * receiver for Bluetooth pairing requests and starts a new MiuraConnectionThread. onActivityPause
 * unregisters the receiver and cancels the thread. onActivityDestroy only checks that a pause came
 * after the last resume. A pairing request cancels the running thread and reports the problem to
 * the presenter. Calls out of this order throw IllegalStateException.
 */
package com.ixrenor.android.sdk.reader.miura;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderProblem;
import com.ixrenor.android.sdk.reader.ICardReaderManager;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MiuraCardReaderManager implements ICardReaderManager {

    private static final Logger     LOG = LoggerUtil.create(MiuraCardReaderManager.class);

    /**
     * Shared by all managers, so every connection thread in the process gets a distinct,
     * increasing id for its name and logs.
     */
    private static final AtomicLong COUNTER = new AtomicLong(0);

    private final ReaderConfigContext readerContext;

    private MiuraConnectionThread connectionThread;
    private BroadcastReceiver     pairingRequestReceiver;

    public MiuraCardReaderManager(ReaderConfigContext aContext) {
        readerContext = aContext;
    }

    @Override
    public void init(Context aContext, CardReaderInfo aInfo, ICardReaderPresenter aPresenter, BigDecimal aAmount, String aCurrency) {
        // This entry point always throws; the manager is set up through the constructor's context
        // and the lifecycle methods.
        throw new IllegalStateException("Method is absolute");
    }

    @Override
    public void onActivityCreate(Context aContext, Bundle aSavedInstanceState) {
    }

    private void registerReceiver(Context aContext) {
        // A receiver still being set means the previous resume was not followed by a pause.
        if(pairingRequestReceiver != null) {
            throw new IllegalStateException("pairingRequestReceiver is already registered. Wrong onActivity* calls.");
        }
        pairingRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOG.debug("Сaught BLUETOOTH_PAIRING_REQUEST");
                // A pairing request stops the connection loop before the problem is reported, so
                // the thread does not keep retrying.
                if(connectionThread != null) {
                    connectionThread.cancel();
                }
                readerContext.presenter.onReaderNotSupported(CardReaderProblem.BLUETOOTH_PAIRING_REQUEST);
            }
        };
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        aContext.registerReceiver(pairingRequestReceiver, localIntentFilter);
    }

    @Override
    public void onActivityPause() {
        if(connectionThread == null) {
            throw new IllegalStateException("Missing onActivityResume() call");
        }

        if(pairingRequestReceiver == null) {
            throw new IllegalStateException("Missing onActivityResume() call or called onActivityPause() twice");
        }
        // The receiver is unregistered from readerContext.context, the same context
        // registerReceiver used on resume.
        readerContext.context.unregisterReceiver(pairingRequestReceiver);
        pairingRequestReceiver = null;

        connectionThread.cancel();
        connectionThread = null;
    }

    @Override
    public void onActivityResume() {
        // This runs before the thread check, so a second resume without a pause fails here first,
        // because the receiver is still set.
        registerReceiver(readerContext.context);

        if(connectionThread != null) {
            throw new IllegalStateException("Missing onActivityPause() call");
        }

        // Each resume builds a new thread, since a Thread object can be started only once.
        connectionThread = new MiuraConnectionThread(COUNTER.incrementAndGet(), readerContext);
        connectionThread.start();
    }

    @Override
    public void onActivityDestroy() {
        if(connectionThread != null) {
            throw new IllegalStateException("Missing onActivityPause() call");
        }
    }

    @Override
    public void saveMpiLog() {
        // Needs a resume before it, or connectionThread is null and this throws
        // NullPointerException.
        connectionThread.saveMpiLog();
    }


}
