/*
 * Static wrappers around platform calls that older releases lack. The two ensure methods throw
 * IllegalStateException below API 26, so a caller can check before it touches the matching builder
 * or constructor.
 */
package compat;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Collections;

/**
 * Picture-in-picture and receiver calls that need API 26 or 33.
 */
public final class ApiCompat {
    private ApiCompat() {
    }

    public static void ensurePipApi() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new IllegalStateException("Picture-in-picture needs API 26");
        }
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * Replaces any actions with an empty list and returns the same builder for chaining.
     */
    public static PictureInPictureParams.Builder emptyPipParams(PictureInPictureParams.Builder builder) {
        return builder.setActions(Collections.emptyList());
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // With RECEIVER_NOT_EXPORTED, only broadcasts from this app or the system reach the
        // receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void ensureRemoteActionApi() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new IllegalStateException("RemoteAction needs API 26");
        }
    }

    public static RemoteAction createRemoteAction(Icon icon, CharSequence title, CharSequence description, PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }
}
