/*
 * Provides a Runnable base whose run() first checks condition() and then calls bravoTraRun. Any
 * Exception or Throwable is sent to BravoTraReport with the stored context instead of reaching the
 * running thread.
 */
package com.bravotra.android.core.utils;

import android.content.Context;

import com.bravotra.android.core.logging.BravoTraReport;

public abstract class BravoTraRunnable implements Runnable {
    Context context;
    public BravoTraRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            if ( condition() == false ) return;
            bravoTraRun();
        } catch(Exception err) {
            BravoTraReport.postException(context, err, null);
        } catch (Throwable t) {
            BravoTraReport.postException(context, t, null);
        }
    }

    /**
     * Subclasses override this to skip a run; by default every run goes ahead.
     */
    protected boolean condition(){
        return true;
    }

    public abstract void bravoTraRun();
}
