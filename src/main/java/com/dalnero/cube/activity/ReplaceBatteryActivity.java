/*
 * Shows a two-page battery-replacement guide in a ViewPager with a radio group that tracks and
 * drives the current page. onCreate inflates both pages, picks their GIFs from the product type
 * passed in, and hands the fixed view list to MyAdapter. Checking a radio button moves the pager,
 * and selecting a page checks the matching button through selectRadioButton. Every touch first
 * passes through a GestureDetector, and a long leftward fling on the last page is turned into
 * ACTION_CANCEL before normal dispatch.
 */
package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalnero.cube.R;
import com.dalnero.cube.domain.BleConnStateData;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ReplaceBatteryActivity extends BaseActivity {


    protected static final String TAG = "ReplaceBatteryActivity";

    private ViewPager mViewPager;
    private MyAdapter adapter;
    /**
     * The order of views sets page positions, which must match the order of ids in radioButton.
     */
    private List<View> views = new ArrayList<View>();// 用来存放实例化后的引到页面
    private TextView txtView2, txtView3;
    private RadioGroup radiogp;
    private int flaggingWidth;
    /**
     * Indexed by page position: page 0 maps to radiogp_2 and page 1 to radiogp_3.
     */
    private int[] radioButton = {R.id.radiogp_2, R.id.radiogp_3};
    private GestureDetector gestureDetector;
    /**
     * Set only in onPageSelected, and the fling check compares it with the last page index.
     */
    private int currentItem = -1;
    private Context mContext;
    private String mPTtype;
    private BleConnStateData deviceAddr;
    private GifImageView gifImageView, gifImageView2;
    private View view2, view3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replacebattery);
        applyInsets(findViewById(R.id.root));
        gestureDetector = new GestureDetector(getBaseContext(), new GuideViewTouch());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Minimum horizontal travel for the last-page fling; on a 1080-pixel-wide screen it is 180
        // pixels.
        flaggingWidth = dm.widthPixels / 6;

        mContext = this;

        Intent intent = getIntent();
        mPTtype = intent.getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE");
        deviceAddr = intent.getParcelableExtra("devAddress");
        radiogp = findViewById(R.id.radiogp);
        radiogp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radiogp_2:
                        mViewPager.setCurrentItem(0);
                        break;
                    case R.id.radiogp_3:
                        mViewPager.setCurrentItem(1);
                        break;
                }
            }
        });
        mViewPager = findViewById(R.id.viewPager);
        // 初始化引导页视图列表
        LayoutInflater inflater = LayoutInflater.from(this);
        // Pages are inflated with no parent because the adapter adds and removes them from the
        // pager itself.
        view2 = inflater.inflate(R.layout.replace_tutorial_pager_2, null);
        txtView2 = view2.findViewById(R.id.text_tutoria_2);
        txtView2.setText(R.string.battery_replacement_msg_1);

        view3 = inflater.inflate(R.layout.replace_tutorial_pager_3, null);
        // Both page layouts use the id text_tutoria_2, looked up separately inside each inflated
        // page.
        txtView3 = view3.findViewById(R.id.text_tutoria_2);
        txtView3.setText(R.string.battery_replacement_msg_2);
        gifImageView = view2.findViewById(R.id.viewpage_2_gif);
        gifImageView2 = view3.findViewById(R.id.viewpage_3_gif);

        // The two listed product types share the same pair of GIFs; any other value, null
        // included, gets the tracker GIFs.
        if ("Cube Pro".equals(mPTtype)) {
            gifImageView.setImageResource(R.mipmap.pro_replace_1);
            gifImageView2.setImageResource(R.mipmap.pro_replace_2);
        } else if ("Cube Shadow".equals(mPTtype)) {
            gifImageView.setImageResource(R.mipmap.pro_replace_1);
            gifImageView2.setImageResource(R.mipmap.pro_replace_2);
        } else {
            gifImageView.setImageResource(R.mipmap.tracker_replace_1);
            gifImageView2.setImageResource(R.mipmap.tracker_replace_2);
        }

        views.add(view2);
        views.add(view3);
        adapter = new MyAdapter(views);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentItem = position;
                selectRadioButton(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Checks the first button at start; that fires the group listener, which sets the pager to
        // page 0.
        selectRadioButton(0);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.back_button_bg:
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // onTouchEvent returns true here only when onFling returns true, since the other callbacks
        // keep SimpleOnGestureListener's false; the event is then changed in place, so the pager
        // receives a cancel instead of the release.
        if (gestureDetector.onTouchEvent(event)) {
            //如果检测到用户在最后一页向左滑动，将事件改为ACTION_CANCEL
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }

    private class GuideViewTouch extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Flings on any page other than the last are left to the pager.
            if (currentItem != views.size() - 1) {
                return false;
            }

            // A positive difference means the finger moved left, since the start point lies to the
            // right of the end point.
            float touchDpX = (e1.getX() - e2.getX());
            float touchDpY = (e1.getY() - e2.getY());
            //只处理水平方向的滑动
            if (Math.abs(touchDpX) <= Math.abs(touchDpY)) {
                return false;
            }
            // Only travel of at least flaggingWidth counts, and only the leftward case returns
            // true: with a 180-pixel threshold, moving from x 900 to 600 gives 300 and is
            // consumed, while 600 to 900 gives -300 and is not.
            if (touchDpX <= -flaggingWidth || touchDpX >= flaggingWidth) {
                return (touchDpX >= flaggingWidth);
            }
            return false;
        }
    }

    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Serves a fixed list of prebuilt views, adding and removing the same instances rather than
     * creating new ones.
     */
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
            // The page view itself is returned as the key, which is why isViewFromObject compares
            // by identity.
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

    /**
     * Shows the indicator and checks the button for the page; index must be 0 or 1, or the array
     * lookup throws.
     */
    private void selectRadioButton(int index) {
        radiogp.setVisibility(View.VISIBLE);
        int rb = radioButton[index];
        RadioButton over = findViewById(rb);
        over.setChecked(true);
    }

    private SpannableString getClickableSpan() {
        String str1 = getResources().getString(R.string.tutorila_page_3_txt_1);
        String str2 = getResources().getString(R.string.tutorila_page_3_txt_2);

        SpannableString spanStr = new SpannableString(str1);
        //开始的位置
        int i = str1.indexOf(str2);
        //文字的长度
        int length = str2.length();
        //设置改变颜色部分的文字
        spanStr.setSpan(new ForegroundColorSpan(Color.RED), i, i + length, 33);
        return spanStr;
    }
}
