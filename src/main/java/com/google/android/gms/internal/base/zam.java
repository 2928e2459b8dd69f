package com.google.android.gms.internal.base;

import unnamed.BoundedCache;

public final class zam extends BoundedCache {
    /**
     * Every instance uses the same bound, 10; no constructor accepts another value.
     */
    public zam() {
        super(10);
    }
}
