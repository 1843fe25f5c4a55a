package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalnero.cube.R;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.utility.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * How to use a Bluetooth tag: a few pages in a ViewPager (ring the tag, find the phone with the
 * tag's button, separation alert, last place on the map). Started from the about screen
 * (szeureka_blefirst_start false: just closes) and after renaming a new tag (true: goes on to the
 * home screen). EXTRA_PRODUTTYPE names the product in the texts; devAddress (the new tag) is only
 * logged.
 */
public class TutorialActivity extends BaseActivity {
    private static final String TAG = "TutorialActivity";

    /**
     * One entry per page: title and text.
     */
    private static final int[][] PAGES = {
            {R.string.tutorial_page_1_title, R.string.tutorial_page_1_txt},
            {R.string.tutorial_page_2_title, R.string.tutorial_page_2_txt},
            {R.string.tutorial_page_3_title, R.string.tutorial_page_3_txt},
            {R.string.tutorial_page_4_title, R.string.tutorial_page_4_txt},
    };

    private Context mContext;
    private ViewPager mViewPager;
    private TextView txtNext;
    private List<View> views = new ArrayList<View>();
    private String mPTtype;
    private boolean isFirstStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mContext = this;
        applyInsets(findViewById(R.id.root));

        Intent intent = getIntent();
        mPTtype = intent.getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");
        if (mPTtype == null) {
            mPTtype = "Cube";
        }
        isFirstStart = intent.getBooleanExtra("szeureka_blefirst_start", false);
        BleConnStateData deviceAddr = intent.getParcelableExtra("devAddress");
        LogUtils.i(TAG, "type " + mPTtype + " first " + isFirstStart
                + (deviceAddr != null ? " device " + deviceAddr.getAddress() : ""));

        initView();
    }

    private void initView() {
        mViewPager = findViewById(R.id.tutorial_viewpager);
        txtNext = findViewById(R.id.tutorial_next);

        // 初始化引导页视图列表
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int[] page : PAGES) {
            View view = inflater.inflate(R.layout.tutorial_pager_item, null);
            TextView title = view.findViewById(R.id.tutorial_page_title);
            TextView text = view.findViewById(R.id.tutorial_page_txt);
            title.setText(getResources().getString(page[0]).replace("%s", mPTtype));
            text.setText(getResources().getString(page[1]).replace("%s", mPTtype));
            views.add(view);
        }
        mViewPager.setAdapter(new MyAdapter(views));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showNextText(position);
            }
        });
        showNextText(0);
    }

    private void showNextText(int position) {
        txtNext.setText(position == views.size() - 1 ? R.string.done : R.string.tutorial_next);
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.tutorial_skip:
                close();
                break;
            case R.id.tutorial_next:
                int next = mViewPager.getCurrentItem() + 1;
                if (next < views.size()) {
                    mViewPager.setCurrentItem(next);
                } else {
                    close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * After adding a tag the add flow ends on the home screen (the screens above it are cleared);
     * from the about screen the tutorial just closes.
     */
    private void close() {
        if (isFirstStart) {
            Intent intent = new Intent();
            intent.setClass(mContext, NewDeviceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    public class MyAdapter extends PagerAdapter {
        private List<View> views;

        public MyAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
