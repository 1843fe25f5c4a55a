/*
 * Click listener base that drops clicks arriving within two seconds of the last accepted one.
 */
package com.belveria.baselibrary.view;

import android.os.SystemClock;
import android.view.View;

/**
 *   防误触
 */
public abstract class OnSmartClickListener implements View.OnClickListener {
    private long mLastClickTime = 0;
    @Override
    public final void onClick(View v) {
        // 设置为他 2s
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) return;
        // Only accepted clicks move the timestamp. With an accepted click at 10000 ms, a tap at
        // 11500 is dropped and one at 12000 passes.
        mLastClickTime = SystemClock.elapsedRealtime();
        onSmartClick(v);
    }

    // 只需要去实现这个具体那个按钮的点击事件，他就会进行 2s 内点击无效
    public abstract void onSmartClick(View view);
}
