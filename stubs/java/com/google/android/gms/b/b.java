package com.google.android.gms.b;

/**
 * Stand-in for the obfuscated Play services task type (the SDK is not served here); a() is
 * isSuccessful(). {@link com.google.android.gms.tasks.Task} extends it.
 */
public abstract class b {
    public abstract boolean a();
}
