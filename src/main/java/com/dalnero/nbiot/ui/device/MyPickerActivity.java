/*
 * Shows a popup with an hour/minute wheel when a button is tapped, and logs the chosen time. The
 * wheel's change listener keeps selectTime as "HH:mm" while it moves; OK logs selectDate followed
 * by selectTime, clears both and closes, while cancel only closes.
 */
package com.dalnero.nbiot.ui.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.view.HourMinutePicker;

public class MyPickerActivity extends Activity {
    private static final String TAG = "MyPickerActivityA";
    private Button btn_naozhong;

    private PopupWindow pw;

    private RelativeLayout Rl_all;

    private TextView tv_ok, tv_cancel;

    private String selectDate;
    private String selectTime;

    HourMinutePicker.OnChangeListener tp_onchanghelistener = new HourMinutePicker.OnChangeListener() {

        @Override
        public void onChange(int hour, int minute) {
            // Each part is zero-padded: hour 7, minute 5 give "07:05".
            selectTime = (hour < 10 ? "0" + hour : String.valueOf(hour)) +":"+(minute < 10 ? "0" + minute : String.valueOf(minute));
            LogUtils.i(TAG,"MyPickerActivityA "+selectTime);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pickerview_main);

        Rl_all = findViewById(R.id.Rl_all);
        btn_naozhong = findViewById(R.id.btn_naozhong);

        btn_naozhong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap inflates a new view and builds a new PopupWindow, with the listener
                // attached to that view's wheel.
                View menu = View.inflate(MyPickerActivity.this, R.layout.pickerview_custom_time_new_2, null);

                tv_ok = menu.findViewById(R.id.tv_ok);
                tv_cancel = menu.findViewById(R.id.tv_cancel);
                ((HourMinutePicker) menu.findViewById(R.id.tp_hour_minute)).setOnChangeListener(tp_onchanghelistener);

                pw = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                pw.showAtLocation(Rl_all, Gravity.NO_GRAVITY, 0, Gravity.END);

                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtils.i(TAG,"MyPickerActivityA "+selectDate+selectTime);
                        // Cleared so the next popup starts empty; selectTime is set only when the
                        // wheel moves, so an untouched wheel logs null.
                        selectDate=null;
                        selectTime=null;
                        pw.dismiss();
                    }
                });
                tv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pw.dismiss();
                    }
                });
            }
        });

    }
}
