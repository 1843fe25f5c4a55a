/*
 * Shows a reset-information screen with three tappable views, two tip buttons and an OK view, that
 * all simply close the activity. doClick is expected to be wired from the layout as the click
 * handler; taps on any other view id do nothing.
 */
package com.dalnero.cube.newUI;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;

public class DeviceResetInfoActivity extends BaseActivity {

    private TextView reset_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_reset_tisp);

        reset_ok = findViewById(R.id.nb_device_reset_ok);
    }

    public void doClick(View view) {

        switch (view.getId()) {

            case R.id.nb_reset_tips_button:
            case R.id.nb_reset_tips_button_bg:
            case R.id.nb_device_reset_ok:
                finish();
                break;
        }
    }
}
