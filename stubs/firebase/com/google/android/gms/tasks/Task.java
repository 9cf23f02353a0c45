// Stand-in for Google Play services' Task (stubs/): the real library is served only as an AAR
// for Firebase, whose servers these machines can't reach. Holds an already finished result.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final boolean successful;

    public Task(TResult result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public TResult getResult() {
        return result;
    }

    /** The task is already complete, so the listener is called at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
