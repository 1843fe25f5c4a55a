/*
 * Stand-in for Zendesk's zendesk.support.requestlist.RequestListActivity: a plain screen that says
 * it stands for the user's support requests. builder().show(context) starts it.
 */
package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import zendesk.configurations.Configuration;
import zendesk.support.guide.StandInScreen;

public class RequestListActivity extends StandInScreen {

    @Override
    protected String screenName() {
        return "My support requests";
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        Builder() {
        }

        /**
         * This stub ignores the configurations; the Zendesk SDK's builder passes them on to the
         * screen it starts.
         */
        public void show(@NonNull Context context, @NonNull Configuration... configurations) {
            Intent intent = new Intent(context, RequestListActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
