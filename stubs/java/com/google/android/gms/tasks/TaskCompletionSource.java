/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource: the
 * producer side of a Task. setResult/setException complete it once; the listeners then run on
 * the main looper.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final TaskImpl<TResult> task = new TaskImpl<>();

    public TaskCompletionSource() {
    }

    @NonNull
    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(@NonNull Exception e) {
        task.complete(null, e);
    }

    static final class TaskImpl<TResult> extends Task<TResult> {
        private static final Handler MAIN = new Handler(Looper.getMainLooper());

        private final Object lock = new Object();
        private boolean complete;
        private TResult result;
        private Exception exception;
        // 完成前加入的回调，完成时按加入顺序投递到主线程
        private final List<OnCompleteListener<TResult>> pending = new ArrayList<>();

        void complete(TResult r, Exception e) {
            List<OnCompleteListener<TResult>> toRun;
            synchronized (lock) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                complete = true;
                result = r;
                exception = e;
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (OnCompleteListener<TResult> l : toRun) {
                post(l);
            }
        }

        private void post(final OnCompleteListener<TResult> l) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    l.onComplete(TaskImpl.this);
                }
            });
        }

        @Override
        public boolean isComplete() {
            synchronized (lock) {
                return complete;
            }
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                return complete && exception == null;
            }
        }

        @Override
        public boolean isCanceled() {
            // Always false because this stub has no cancellation: unlike Play services, a
            // TaskCompletionSource here takes no CancellationToken, so no task is ever canceled.
            return false;
        }

        @Override
        public TResult getResult() {
            synchronized (lock) {
                if (!complete) {
                    throw new IllegalStateException("Task is not yet complete");
                }
                if (exception != null) {
                    throw new RuntimeExecutionException(exception);
                }
                return result;
            }
        }

        @Nullable
        @Override
        public Exception getException() {
            synchronized (lock) {
                return exception;
            }
        }

        @NonNull
        @Override
        public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
            synchronized (lock) {
                if (!complete) {
                    pending.add(listener);
                    return this;
                }
            }
            post(listener);
            return this;
        }

        @NonNull
        @Override
        public Task<TResult> addOnSuccessListener(@NonNull final OnSuccessListener<? super TResult> listener) {
            return addOnCompleteListener(new OnCompleteListener<TResult>() {
                @Override
                public void onComplete(@NonNull Task<TResult> t) {
                    if (t.isSuccessful()) {
                        listener.onSuccess(t.getResult());
                    }
                }
            });
        }

        @NonNull
        @Override
        public Task<TResult> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TResult> listener) {
            // The activity is dropped, so the listener stays attached after that activity stops,
            // whereas Play services removes an activity-scoped listener in its onStop.
            return addOnSuccessListener(listener);
        }

        @NonNull
        @Override
        public Task<TResult> addOnFailureListener(@NonNull final OnFailureListener listener) {
            return addOnCompleteListener(new OnCompleteListener<TResult>() {
                @Override
                public void onComplete(@NonNull Task<TResult> t) {
                    Exception e = t.getException();
                    if (e != null) {
                        listener.onFailure(e);
                    }
                }
            });
        }

        @NonNull
        @Override
        public Task<TResult> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
            // Likewise, the failure listener is not removed when the activity stops, unlike Play
            // services.
            return addOnFailureListener(listener);
        }
    }
}
