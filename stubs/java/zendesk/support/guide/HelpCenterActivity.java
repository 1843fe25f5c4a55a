/*
 * Stand-in for Zendesk's zendesk.support.guide.HelpCenterActivity: a plain screen that says it
 * stands for the help center. builder().show(context, configs) starts it.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import zendesk.configurations.Configuration;

public class HelpCenterActivity extends StandInScreen {

    @Override
    protected String screenName() {
        return "Help Center";
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        Builder() {
        }

        public void show(@NonNull Context context, @NonNull Configuration... configurations) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
