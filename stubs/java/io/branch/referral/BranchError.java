/* Stand-in for Branch's io.branch.referral.BranchError: a failed Branch call's message and code. */
package io.branch.referral;

import androidx.annotation.NonNull;

public class BranchError {
    private final String message;
    private final int errorCode;

    public BranchError(@NonNull String message, int errorCode) {
        // Kept as given; Branch itself appends a status description.
        this.message = message;
        this.errorCode = errorCode;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return message;
    }
}
