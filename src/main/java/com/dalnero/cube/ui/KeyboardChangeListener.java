package com.dalnero.cube.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dalnero.cube.utility.LogUtils;

/**
 * Watches the activity's content view for the soft keyboard: after each layout it compares the
 * visible window frame with the root height, and a gap larger than a quarter of the root means the
 * keyboard is up. The listener hears only changes (shown / hidden, with the keyboard height).
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = "KeyboardChangeListener";
    private View mContentView;
    private int mOriginHeight = -1;
    private int mPreHeight;
    private KeyBoardListener mKeyBoardListen;

    public interface KeyBoardListener {
        /**
         * @param isShow         键盘是否显示
         * @param keyboardHeight 键盘高度（隐藏时为 0）
         */
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }

    public KeyboardChangeListener(Activity contextObj) {
        if (contextObj == null) {
            LogUtils.i(TAG, "contextObj is null");
            return;
        }
        mContentView = contextObj.findViewById(android.R.id.content);
        if (mContentView != null) {
            mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public void setKeyBoardListener(KeyBoardListener keyBoardListen) {
        this.mKeyBoardListen = keyBoardListen;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mContentView.getWindowVisibleDisplayFrame(r);
        int rootHeight = mContentView.getRootView().getHeight();
        if (rootHeight == 0) {
            return;
        }
        int keyboardHeight = rootHeight - r.bottom;
        if (keyboardHeight < 0) {
            keyboardHeight = 0;
        }
        if (mOriginHeight == -1) {
            mOriginHeight = keyboardHeight;
            mPreHeight = keyboardHeight;
            return;
        }
        if (keyboardHeight == mPreHeight) {
            return;
        }
        mPreHeight = keyboardHeight;
        boolean isShow = keyboardHeight > rootHeight / 4;
        if (mKeyBoardListen != null) {
            mKeyBoardListen.onKeyboardChange(isShow, isShow ? keyboardHeight : 0);
        }
    }
}
