/*
 * Runs a purchase prompt screen. On creation it stores the popup extra from the launching intent
 * through DateUtil. Each pause cancels the notification posted under R.string.new_cube_pro_, and
 * the two buttons either open the shop page in a browser and close, or just close.
 */
package com.dalnero.cube.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.DateUtil;

public class BuyNewCubeProActivity extends BaseActivity {

    private Context mContext;

    /**
     * 当前Activity实例
     */
    public static BuyNewCubeProActivity _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_newcubepro);
        setActionBarColor(R.color.toolbar_background_color);
        applyInsets(findViewById(R.id.root));
        _instance = this;

        Intent intent = getIntent();
        String popup = intent.getStringExtra("com.dalnero.cube.EXTRA_POPUP_CUBEPRO");
        // Stored as received; if the launching intent lacks the extra, null is passed on.
        DateUtil.saveNewCubeProBuyNotification(mContext, popup);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    @Override
    protected void onPause() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The string resource id serves as the notification id, so this clears only a notification
        // posted with that same id.
        mNotificationManager.cancel(R.string.new_cube_pro_);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.buy_button:
                Uri uri = Uri.parse("http://www.vendor.example/");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                // Finishing right after the browser launch means returning to the app skips this
                // screen.
                finish();
                break;
            case R.id.buyNewCubePro_cancel:
                finish();
                break;
        }
    }
}
