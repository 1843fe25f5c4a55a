/*
 * Start page with three text links that open the battery-replacement, tutorial and GPS tutorial
 * pages. The back buttons or a downward swipe close it, and custom animations run on opening and
 * closing.
 */
package com.dalnero.cube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnero.cube.R;

/**
 * 获取启动选项页面
 */
public class GetStartActivity extends BaseActivity {

    private RelativeLayout layoutTop;      // 顶部频道布局
    private float x1 = 0;
    private float x2 = 0;
    private float y1 = 0;
    private float y2 = 0;
    private float llTopWidth;       // 顶部频道栏宽度
    private float llTopHeight;      // 顶部频道栏高度
    /**
     * Filled with the top layout's screen position on each touch-down, along with its width and
     * height.
     */
    private int[] llTopLocation = new int[2];
    private TextView tvReplaceBattery;
    private TextView tvGetStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the opening animation applies to this activity's entry.
        overridePendingTransition(R.anim.activity_open,R.anim.activity_slient);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_start);
        applyInsets(findViewById(R.id.root));
        initView();
        initData();
    }

    private void initView() {
        tvReplaceBattery = findViewById(R.id.tv_battery_replace);
        tvGetStart = findViewById(R.id.tv_get_start);
        TextView tvGPSStart = findViewById(R.id.tv_gps_start);
        layoutTop = findViewById(R.id.layout_get_start_top);// 顶部频道布局
        tvReplaceBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NetSelectReplaceBatteryActivity.class);
                startActivity(intent);
            }
        });
        tvGetStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NetSelectTutorialActivity.class);
                startActivity(intent);
            }
        });

        tvGPSStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NetGPSTutorialActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing animation replaces the default, for both the
        // back buttons and the swipe.
        overridePendingTransition(0,R.anim.activity_close);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x1 = event.getX();
            y1 = event.getY();
            layoutTop.getLocationOnScreen(llTopLocation);
            llTopWidth = layoutTop.getWidth();
            llTopHeight = layoutTop.getHeight();

        }
        // On release the vertical travel decides: pressed at y=200 and released at y=350 moves
        // 150, over 100, so the page closes. Released at y=250 moves only 50 and the page stays
        // open.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            x2 = event.getX();
            y2 = event.getY();
            // a downward swipe closes the page
            if (!(y1 - y2 > 50) && y2 - y1 > 100) {
                finish();
            }
        }
        // The event is still handed to the superclass, whose result is returned.
        return super.onTouchEvent(event);
    }

    private void initData() {
    }


    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.iv_back_bg:
                finish();
                break;
        }
    }
}
