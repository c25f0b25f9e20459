/*
 * A process-wide singleton that passes refresh requests to the one registered ShareViewFragment.
 * The fragment registers through onCreate and reports onResume and onPause. notifyRequest moves
 * itself onto the UI thread, marks an update as needed, and forwards it at once only when the
 * fragment is registered and resumed. Otherwise the next onResume delivers the update with null
 * ids.
 */
package com.zenvitec.ui.cabinet;

import com.zenvitec.cm.CmTaskManager;

import java.util.Locale;

public class ShareViewObserver {
    // ----------------------------------------------------------------
    // singleton
    // ----------------------------------------------------------------
    private static ShareViewObserver sInstance;

    static {
        sInstance = new ShareViewObserver();
    }

    public static ShareViewObserver getInstance() {
        return sInstance;
    }

    ShareViewObserver() {

    }


    // ----------------------------------------------------------------
    // variable
    // ----------------------------------------------------------------

    private boolean mResumed = false;
    /**
     * Holds a single fragment. Each onCreate call replaces the previous one.
     */
    private ShareViewFragment mObserver = null;
    private boolean mNeedUpdate = false;


    // ----------------------------------------------------------------
    // method
    // ----------------------------------------------------------------

    public void notifyRequest(final String driveId, final String docId) {
        CmTaskManager taskManager = CmTaskManager.getInstance();
        if (!taskManager.isUIThread()) {
            taskManager.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    notifyRequest(driveId, docId);
                }
            });
            return;
        }

        // The flag is set before the check, so a request that arrives while the fragment is paused
        // is delivered on the next onResume.
        mNeedUpdate = true;
        if (mResumed && mObserver != null) {
            this.update(driveId, docId);
        }
    }

    public void update(String driveId, String docId) {
        // Precondition: a registered, resumed fragment. Otherwise an IllegalStateException reports
        // all three flags.
        if (mObserver == null || !mResumed) {
            String message = String.format(Locale.getDefault(), "ShareViewObserver: observer=%s, resumed=%s, update=%s",
                    mObserver != null, mResumed, mNeedUpdate);
            throw new IllegalStateException(message);
        }

        mNeedUpdate = false;
        mObserver.update(driveId, docId);
    }

    public void onCreate(ShareViewFragment fragment) {
        mObserver = fragment;
        // A newly registered fragment is marked for update, so its first onResume always refreshes
        // it.
        mNeedUpdate = true;
        mResumed = false;
    }

    public void onResume() {
        mResumed = true;
        if (mNeedUpdate && mObserver != null) {
            // The ids of a deferred request are not kept, so the fragment receives null for both.
            update(null, null);
        }
    }

    public void onPause() {
        mResumed = false;
    }


}
