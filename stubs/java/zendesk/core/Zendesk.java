/*
 * Stand-in for Zendesk's zendesk.core.Zendesk. No support desk is reachable here: init keeps the
 * account details it is given, setIdentity/getIdentity keep the identity.
 */
package zendesk.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum Zendesk {
    INSTANCE;

    private Context context;
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;

    public void init(@NonNull Context context, @NonNull String zendeskUrl, @NonNull String applicationId,
                     @NonNull String oauthClientId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public boolean isInitialized() {
        return context != null;
    }

    public void setIdentity(@Nullable Identity identity) {
        this.identity = identity;
    }

    @Nullable
    public Identity getIdentity() {
        return identity;
    }
}
