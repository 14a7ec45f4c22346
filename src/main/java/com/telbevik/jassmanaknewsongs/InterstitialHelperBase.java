/*
 * Base for interstitial-ad helpers. Subclasses load an ad and report its display stage. show()
 * holds a caller's action and runs it at once when no ad will appear, or later from onStopped or
 * onResumed as the ad stage moves on; those paths also call AdCallbackDispatcher.dispatch().
 * Static fields shared across the process hold a single receiver for the audio service's state
 * broadcasts, which records the paused item while awaitingPause is set.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {
    static private AudioServiceReceiver audioReceiver;
    static boolean awaitingPause, adLoaded;
    static Context appContext;
    static AudioItem pausedItem;
    boolean enabled = true;
    /**
     * Holds the action from the latest show() call; runPendingAction runs it at most once and then
     * clears it.
     */
    private Runnable pendingAction;

    static void registerAudioReceiver(Context context) {
        // At most one receiver is registered, guarded by the static field, until
        // unregisterAudioReceiver clears it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Only this app sends the broadcast; Android 13 and later can keep other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(audioReceiver, filter);
            }
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            // An IllegalArgumentException, as when the receiver is not registered on this context,
            // is printed. The field is still cleared, so a later call can register again.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    protected abstract boolean isAvailable(Activity activity);

    protected abstract void load();

    protected abstract boolean isLoaded();

    protected abstract boolean shouldShow(Activity activity);

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) return;
            // A broadcast whose state extra is missing or is not a PlaybackState name is ignored.
            AudioService.PlaybackState state;
            try {
                state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.STATE"));
            } catch (IllegalArgumentException | NullPointerException e) {
                return;
            }
            switch (state) {
                case Paused:
                    // Only the first Paused broadcast after awaitingPause is set is captured, and
                    // the flag is then cleared. If the item extra is absent, pausedItem becomes
                    // null.
                    if (awaitingPause) {
                        pausedItem = intent.getParcelableExtra("com.telbevik.jassmanaknewsongs.extra.CURRENT_ITEM");
                        awaitingPause = false;
                    }
                    break;
            }
        }
    }

    protected abstract int getStage();

    protected final void onStopped() {
        // The held action runs when the activity stops at stage LOADED or SHOWING; in other stages
        // it stays pending.
        if (getStage() == AdDisplayStage.LOADED || getStage() == AdDisplayStage.SHOWING) {
            runPendingAction();
        }
        AdCallbackDispatcher.dispatch();
    }

    protected final void onResumed() {
        // On resume, only the SHOWING stage releases the held action.
        if (getStage() == AdDisplayStage.SHOWING) {
            runPendingAction();
        }
        AdCallbackDispatcher.dispatch();
    }

    protected void onDismissed() {
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        // At IDLE the action runs at once. Because runPendingAction clears it, the check below
        // then finds nothing left to run.
        if (getStage() == AdDisplayStage.IDLE) {
            runPendingAction();
            AdCallbackDispatcher.dispatch();
        }

        boolean shouldShow = shouldShow(activity);
        // If the subclass declines or the ad has FAILED, the action runs now; otherwise it waits
        // for onStopped or onResumed. The return value reports only shouldShow, even when the
        // action has already run.
        if (!shouldShow || getStage() == AdDisplayStage.FAILED) {
            runPendingAction();
            AdCallbackDispatcher.dispatch();
        }
        return shouldShow;
    }
}
