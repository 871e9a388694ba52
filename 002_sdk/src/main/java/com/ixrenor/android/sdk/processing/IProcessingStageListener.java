/*
 * Callback that receives each stage of an online sale or advice.
 */
package com.ixrenor.android.sdk.processing;

public interface IProcessingStageListener {

    void onStageChanged(ProcessingStageEvent aEvent);
}
