// Stand-in for Google Play services tasks (not served by any registry, see README).
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public class RuntimeExecutionException extends RuntimeException {

    public RuntimeExecutionException(@NonNull Throwable cause) {
        super(cause);
    }
}
