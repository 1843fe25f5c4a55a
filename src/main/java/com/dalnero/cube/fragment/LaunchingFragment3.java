/*
 * Third page of NetCreatedAccountActivity's sequence. initView inflates created_account_pager_3
 * only on its first call, caches it and also queries the display size once. Tapping viewpage_3
 * asks the activity to switch from "fragment3" to "fragment4".
 */
package com.dalnero.cube.fragment;

import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import com.dalnero.cube.R;

public class LaunchingFragment3 extends BaseFragment {
    private static final String TAG = "LaunchingFragment3";
    private View view;

    @Override
    public View initView() {
        if ( view == null ) {
            LocalOnClickListener localOnClickListener = new LocalOnClickListener();
            view = View.inflate(mActivity, R.layout.created_account_pager_3, null);
            ImageView mOkBtn = view.findViewById(R.id.viewpage_3);
            mOkBtn.setOnClickListener(localOnClickListener);
            mActivity.getWindowManager().getDefaultDisplay().getSize(new Point());
        }
        return view;
    }

    class LocalOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mActivity.switchFragment("fragment3", "fragment4");
        }
    }
}
