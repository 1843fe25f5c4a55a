/*
 * Last page of NetCreatedAccountActivity's sequence. initView inflates created_account_pager_4
 * only on its first call and caches it. No click listener is attached, so this page never calls
 * switchFragment.
 */
package com.dalnero.cube.fragment;

import android.graphics.Point;
import android.view.View;

import com.dalnero.cube.R;

public class LaunchingFragment4 extends BaseFragment {
    private static final String TAG = "LaunchingFragment4";
    private View view;

    @Override
    public View initView() {
        if ( view == null ) {
            LocalOnClickListener localOnClickListener = new LocalOnClickListener();
            view = View.inflate(mActivity, R.layout.created_account_pager_4, null);
            Point point = new Point();
            mActivity.getWindowManager().getDefaultDisplay().getSize(point);
        }
        return view;
    }

    private class LocalOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }
}
