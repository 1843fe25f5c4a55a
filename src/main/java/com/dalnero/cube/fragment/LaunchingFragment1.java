/*
 * First page of NetCreatedAccountActivity's sequence. initView inflates created_account_pager_1
 * only on its first call and caches the view, so later onCreateView calls return the same
 * instance. Tapping viewpage_1 asks the activity to switch from "fragment1" to "fragment2".
 */
package com.dalnero.cube.fragment;

import android.view.View;
import android.widget.ImageView;

import com.dalnero.cube.R;

public class LaunchingFragment1 extends BaseFragment {
    private static final String TAG = "LaunchingFragment1";
    private View view;

    @Override
    public View initView() {
        if ( view == null ) {
            LocalOnClickListener localOnClickListener = new LocalOnClickListener();

            view = View.inflate(mActivity, R.layout.created_account_pager_1, null);
            ImageView mOkBtn = view.findViewById(R.id.viewpage_1);
            mOkBtn.setOnClickListener(localOnClickListener);
        }
        return view;
    }

    class LocalOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mActivity.switchFragment("fragment1", "fragment2");
        }
    }
}
