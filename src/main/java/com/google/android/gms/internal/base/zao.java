/*
 * Wraps Context.registerReceiver, choosing between the overload that takes a flags argument and
 * the plain two-argument one according to zan.zaa().
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import androidx.core.content.ContextCompat;

/**
 * Registers a broadcast receiver, adding the exported flag when {@link zan#zaa()} reports it is
 * needed.
 */
public final class zao extends ContextCompat {

    @ResultIgnorabilityUnspecified
    @Deprecated
    public static Intent zaa(
            Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (zan.zaa()) {
            // zan.zaa() is called again to pick the flags value, so RECEIVER_EXPORTED is passed
            // only if that second call also returns true; otherwise 0 is passed.
            return context.registerReceiver(
                    receiver, filter, zan.zaa() ? Context.RECEIVER_EXPORTED : 0);
        }
        return context.registerReceiver(receiver, filter);
    }
}
