/*
 * Stand-in for Zendesk's zendesk.support.Support. No support desk is reachable here: init keeps
 * the Zendesk instance; refreshRequest answers false (no request screen of the desk is open to
 * refresh), so the app shows its own notification.
 */
package zendesk.support;

import android.content.Context;

import androidx.annotation.NonNull;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private Zendesk zendesk;

    public void init(@NonNull Zendesk zendesk) {
        this.zendesk = zendesk;
    }

    public boolean refreshRequest(@NonNull String requestId, @NonNull Context context) {
        return false;
    }
}
