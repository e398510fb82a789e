// Stand-in for Google Play services tasks (not served by any registry, see README): the result
// of an operation of the stand-in services, which are all complete when handed out.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /**
     * Throws RuntimeExecutionException, holding the failure, when the task failed.
     */
    public abstract TResult getResult();

    /**
     * Throws the failure itself when it is an exceptionType, otherwise as getResult().
     */
    public abstract <X extends Throwable> TResult getResult(@NonNull Class<X> exceptionType) throws X;

    /**
     * The listener is called on the main thread, later, even when the task is already complete.
     */
    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);
}
