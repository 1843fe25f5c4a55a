/*
 * Shows a dialog anchored to the bottom of the screen and one third of its height, where the user
 * scrolls to a delay choice for a single device. onCreate reads the device MAC and the preselected
 * index from the fragment arguments. onCreateDialog builds the window, loads
 * Constant.DELAY_ALARM_LIST into a ScrollChoice at that index and listens for changes. Each
 * selection updates the stored index and posts two NetMessageEvent objects on the default
 * EventBus, both carrying the MAC, the chosen item text and its index. The other lifecycle
 * overrides only call super.
 */
package com.dalnero.cube.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.DisconnectionNotificationActivity;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.NetMessageEvent;
import com.webianks.library.scroll_choice.ScrollChoice;

import org.greenrobot.eventbus.EventBus;

public class SettingsDelayAlarmFragment extends DialogFragment implements View.OnClickListener {
    private static final int CATEGORY_SELECTED_TYPE = 2;
    private static final String TAG = "SettingsDialogFragment";
    public DisconnectionNotificationActivity mActivity;
    private Dialog dialog;
    /**
     * Replaced in onCreate by the argument value. Bundle.getString yields null when the key is
     * absent, so the events may then carry a null MAC.
     */
    private String mac = "";
    /**
     * Index into Constant.DELAY_ALARM_LIST. It is set from the arguments in onCreate and
     * overwritten by every scroll selection.
     */
    private int alarmSelected = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs after onCreate, so mac and alarmSelected already hold the argument values here.
        dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_bottom);
        dialog.setCanceledOnTouchOutside(true);
        // Integer division of the default display height in pixels, e.g. 2340 / 3 = 780.
        int screenHeight = getScreenHeight(getActivity()) / 3;
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = screenHeight;
        window.setAttributes(wl);
        // The root frame gets the same pixel height as the window, so the layout fills the bottom
        // third instead of wrapping its content.
        FrameLayout frameLayoutParent = dialog.findViewById(R.id.frameLayoutParent);
        ViewGroup.LayoutParams params = frameLayoutParent.getLayoutParams();
        params.height = wl.height;
        frameLayoutParent.setLayoutParams(params);
        ScrollChoice scrollChoice = dialog.findViewById(R.id.delay_alarm_scroll_choice);
        // Starts the scroller at alarmSelected, the position passed in through the arguments.
        scrollChoice.addItems(Constant.DELAY_ALARM_LIST, alarmSelected);
        scrollChoice.setOnItemSelectedListener(new ScrollChoice.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ScrollChoice scrollChoice, int position, String name) {
                // Stored first, so both events below carry the same new index.
                alarmSelected = position;
                // Result event, posted before the update request. Both events hold the same MAC,
                // text and index and differ only in their request string.
                NetMessageEvent event = new NetMessageEvent();
                event.setRequest("result change delay alarm");
                event.setMacAddress(mac);
                event.setMessage(name);
                event.setArg1(alarmSelected);
                EventBus.getDefault().post(event);
                // Second event, posted after the first. It is built as a new object with the same
                // MAC, text and index but a different request string.
                NetMessageEvent event2 = new NetMessageEvent();
                event2.setRequest("request update seperation alarm delay");
                event2.setMacAddress(mac);
                event2.setMessage(name);
                event2.setArg1(alarmSelected);
                EventBus.getDefault().post(event2);
            }
        });


        return this.dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here: the fragment has to be created with a Bundle, or
        // the next line throws NullPointerException.
        Bundle bundle = getArguments();
        mac = bundle.getString("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS");
        // getInt returns 0 when the key is absent, so the first list item is preselected by
        // default.
        alarmSelected = bundle.getInt("com.dalnero.cube.EXTRA_DELAY_ALARM_SELECTED");
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reads the full display height in pixels from the default display's metrics. onCreateDialog
     * uses a third of it.
     */
    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int heightPixels = outMetrics.heightPixels;
        return heightPixels;
    }

}
