/*
 * Ties a dialog to its activity's lifecycle so the dialog is dismissed when the activity is
 * destroyed. Binding happens only for activities that implement LifecycleOwner; for any other
 * activity the call does nothing.
 */
package com.velretix.contacts.base.permission;

import android.app.Activity;
import android.app.Dialog;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

public final class WindowLifecycleManager {

    public static void bindToLifecycle(@NonNull Activity activity, @NonNull Dialog dialog) {
        if (activity instanceof LifecycleOwner) {
            final Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            final DialogLifecycleObserver observer = new DialogLifecycleObserver(dialog);
            lifecycle.addObserver(observer);
        }

    }

    /**
     * Keeps the dialog for as long as it stays registered and reacts through annotated lifecycle
     * callbacks.
     */
    private static class DialogLifecycleObserver implements LifecycleObserver {
        private final Dialog dialog;

        DialogLifecycleObserver(@NonNull Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Pause is observed but does nothing, so a showing dialog stays up while the activity is
         * paused.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void onPause() {
        }

        // Dismiss the dialog when the owner is destroyed
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void onDestroy() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
