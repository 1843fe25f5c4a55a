/*
 * Second page of NetCreatedAccountActivity's sequence. initView inflates created_account_pager_2
 * only on its first call and caches the view for later onCreateView calls. Tapping viewpage_2 asks
 * the activity to switch from "fragment2" to "fragment3".
 */
package com.dalnero.cube.fragment;

import android.view.View;
import android.widget.ImageView;

import com.dalnero.cube.R;

public class LaunchingFragment2 extends BaseFragment {
    private static final String TAG = "LaunchingFragment2";
    private View view;

    @Override
    public View initView() {
        if ( view == null ) {
            LocalOnClickListener localOnClickListener = new LocalOnClickListener();

            view = View.inflate(mActivity, R.layout.created_account_pager_2, null);
            ImageView mOkBtn = view.findViewById(R.id.viewpage_2);
            mOkBtn.setOnClickListener(localOnClickListener);
        }
        return view;
    }

    class LocalOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mActivity.switchFragment("fragment2", "fragment3");
        }
    }
}
