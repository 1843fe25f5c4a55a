/*
 * Part of the Zendesk stand-in (not a library type): the plain screen behind the support desk's
 * activities. It shows one line saying which support screen it stands for.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public abstract class StandInScreen extends Activity {

    protected abstract String screenName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(screenName() + " (support desk stand-in: no support desk is reachable here)");
        setContentView(text);
    }
}
