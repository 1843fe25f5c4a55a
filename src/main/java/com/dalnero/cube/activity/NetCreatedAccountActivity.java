/*
 * Hosts four launching fragments in one container. All four are added in onCreate with only the
 * first visible, and switchFragment later hides one and shows another, looking them up by tag. The
 * activity also offers a verify-your-email dialog whose OK button dismisses it and then calls
 * switchToNetMainActivity.
 */
package com.dalnero.cube.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalnero.cube.R;
import com.dalnero.cube.fragment.LaunchingFragment1;
import com.dalnero.cube.fragment.LaunchingFragment2;
import com.dalnero.cube.fragment.LaunchingFragment3;
import com.dalnero.cube.fragment.LaunchingFragment4;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;

public class NetCreatedAccountActivity extends BaseFragmentActivity {
    /**
     * Used for debugging
     **/
    protected static final String TAG = "NetCreatedAccountActivity";
    private FragmentManager fm;
    /**
     * Used only for the initial transaction in onCreate; switchFragment begins a transaction of
     * its own.
     */
    private FragmentTransaction ft;
    /**
     * The last target of switchFragment. It starts as null, so the first switch always runs, even
     * when the target is fragment1.
     */
    private Fragment mCurrentFragment;
    private SelfNoTitleSingleButtonDialog selfSignleButtonDialog;
    private Context mContext;
   @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_createdaccount);
        setActionBarColor(R.color.toolbar_background_color);
       applyInsets(findViewById(R.id.root));
        mContext = this;
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
       LaunchingFragment1 fragment1 = new LaunchingFragment1();
       LaunchingFragment2 fragment2 = new LaunchingFragment2();
       LaunchingFragment3 fragment3 = new LaunchingFragment3();
       LaunchingFragment4 fragment4 = new LaunchingFragment4();

       // Adding all four fragments up front keeps each one's instance and state across switches;
       // hiding leaves fragments 2 to 4 attached but invisible. The tags "fragment1" to
       // "fragment4" are the names switchFragment looks up.
       ft.add(R.id.fl_main, fragment1, "fragment1")
               .add(R.id.fl_main, fragment2, "fragment2")
               .hide(fragment2)
               .add(R.id.fl_main, fragment3, "fragment3")
               .hide(fragment3)
               .add(R.id.fl_main, fragment4, "fragment4")
               .hide(fragment4)
               .commit();


    }
    /**
     * Looks up both fragments by tag, and does nothing when the target is already current. For
     * example, switchFragment("fragment1", "fragment2") hides fragment1 and shows fragment2,
     * because onCreate already added fragment2.
     */
    public void switchFragment(String fromTag, String toTag) {
        Fragment fromFragment = fm.findFragmentByTag(fromTag);
        Fragment toFragment = fm.findFragmentByTag(toTag);
        if (mCurrentFragment != toFragment) {
            mCurrentFragment = toFragment;
            FragmentTransaction transaction = fm.beginTransaction();
            if (!toFragment.isAdded()) { // 先判断是否被add过
                transaction.hide(fromFragment) // 隐藏当前的fragment
                        .add(R.id.fl_main, toFragment) // 将toFragment添加到界面
                        .commit();
            } else {
                transaction
                         .hide(fromFragment)
                        .show(toFragment) // 显示toFragment
                        .commit();
            }

        }
    }


    public void showVerifyEmailDialog(){
        if(selfSignleButtonDialog != null && selfSignleButtonDialog.isShowing())
        {
            selfSignleButtonDialog.dismiss();
        }
        // Builds a new dialog each time after dismissing a visible one. Its OK button both closes
        // the dialog and calls switchToNetMainActivity.
        selfSignleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfSignleButtonDialog.setMessage(R.string.please_verify_youremail_firstinfo);
        selfSignleButtonDialog.setYesOnclickListener( R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfSignleButtonDialog.dismiss();
                switchToNetMainActivity();
            }
        });
        selfSignleButtonDialog.show();
    }
    public void switchToNetMainActivity() {
    }
}
