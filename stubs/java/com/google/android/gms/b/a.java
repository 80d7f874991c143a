package com.google.android.gms.b;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the obfuscated Play services completion listener (the SDK is not served here): an
 * OnCompleteListener whose onComplete hands the task to a(b).
 */
public interface a<T> extends OnCompleteListener<T> {
    void a(b result);

    @Override
    default void onComplete(Task<T> task) {
        a(task);
    }
}
