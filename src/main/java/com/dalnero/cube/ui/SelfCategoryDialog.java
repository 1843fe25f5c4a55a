/*
 * Shows a list of nineteen localized item categories, opened at the category passed in, and cannot
 * be closed by touching outside it. The constructor turns the category text into a list position
 * with getCategoryIndex. onCreate then builds the same list, hands it with that position and the
 * mac to CategoryListAdapter, and wires the "no" button to the caller's listener. This class sets
 * no item-click listener on the list; the only event it reports itself is the "no" tap.
 */
package com.dalnero.cube.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.adapter.CategoryListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelfCategoryDialog extends Dialog {

    /**
     * Set through setNoOnclickListener and may stay null, in which case tapping "no" does nothing.
     */
    private onNoOnclickListener onNoclickListener;
    private ListView mCategoryListView;
    /**
     * Position of the current category in the list, or -1 when the category text matches none of
     * the entries.
     */
    private int categoryIndex = 0;
    private TextView no;
    private Context mContext;
    private String mac;
    private final static String TAG = "SelfCategoryDialog";

    public void setNoOnclickListener(onNoOnclickListener onNoclickListener) {
        this.onNoclickListener = onNoclickListener;
    }

    public SelfCategoryDialog(Context context, String category, String mac) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        // mContext must be assigned before this call because getCategoryIndex reads its strings
        // through it.
        this.categoryIndex = getCategoryIndex(category);
        this.mac = mac;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_exercise_category_dialog_layout);
        setCanceledOnTouchOutside(false);
        // Views must be looked up before initEvent attaches the click listener, otherwise no would
        // still be null.
        initView();
        initData();
        initEvent();
    }

    private void initData() {

    }

    private void initEvent() {
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onNoclickListener != null) {
                    onNoclickListener.onNoClick();
                }
            }
        });
    }

    private void initView() {
        no = findViewById(R.id.no);
        mCategoryListView = findViewById(R.id.category_devicelistview);
        // The order must stay identical to the list in getCategoryIndex, because the index
        // computed there is used as a position in this list.
        List<String> mList = new ArrayList<>();
        mList.add(mContext.getString(R.string.category_select_key));
        mList.add(mContext.getString(R.string.category_select_Backpack));
        mList.add(mContext.getString(R.string.category_select_Bike));
        mList.add(mContext.getString(R.string.category_select_Briefcase));
        mList.add(mContext.getString(R.string.category_select_Car));
        mList.add(mContext.getString(R.string.category_select_Camera));
        mList.add(mContext.getString(R.string.category_select_Coat));
        mList.add(mContext.getString(R.string.category_select_Headphones));
        mList.add(mContext.getString(R.string.category_select_IDBadge));
        mList.add(mContext.getString(R.string.category_select_Laptop));
        mList.add(mContext.getString(R.string.category_select_Luggage));
        mList.add(mContext.getString(R.string.category_select_Passport));
        mList.add(mContext.getString(R.string.category_select_Purse));
        mList.add(mContext.getString(R.string.category_select_Remote));
        mList.add(mContext.getString(R.string.category_select_SpareKey));
        mList.add(mContext.getString(R.string.category_select_Tablet));
        mList.add(mContext.getString(R.string.category_select_Toy));
        mList.add(mContext.getString(R.string.category_select_Umbrella));
        mList.add(mContext.getString(R.string.category_select_Wallet));

        // The adapter receives the current position and the mac along with the labels.
        CategoryListAdapter mAdapter = new CategoryListAdapter(mContext, mList, categoryIndex, mac);
        mCategoryListView.setAdapter(mAdapter);
        // Scrolls so that the current category's row sits at the top of the visible list.
        mCategoryListView.setSelectionFromTop(categoryIndex, 0);
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public interface onYesOnclickListener {
        public void onYesClick();
    }

    /**
     * Rebuilds the category list from string resources and returns the position of the exact,
     * case-sensitive text in the current locale. For example, the Bike string yields 2 and any
     * text not in the list yields -1. If two resources resolved to the same text, the first
     * position would win.
     */
    private int getCategoryIndex(String category) {
        List<String> mList = new ArrayList<>();
        mList.add(mContext.getString(R.string.category_select_key));
        mList.add(mContext.getString(R.string.category_select_Backpack));
        mList.add(mContext.getString(R.string.category_select_Bike));
        mList.add(mContext.getString(R.string.category_select_Briefcase));
        mList.add(mContext.getString(R.string.category_select_Car));
        mList.add(mContext.getString(R.string.category_select_Camera));
        mList.add(mContext.getString(R.string.category_select_Coat));
        mList.add(mContext.getString(R.string.category_select_Headphones));
        mList.add(mContext.getString(R.string.category_select_IDBadge));
        mList.add(mContext.getString(R.string.category_select_Laptop));
        mList.add(mContext.getString(R.string.category_select_Luggage));
        mList.add(mContext.getString(R.string.category_select_Passport));
        mList.add(mContext.getString(R.string.category_select_Purse));
        mList.add(mContext.getString(R.string.category_select_Remote));
        mList.add(mContext.getString(R.string.category_select_SpareKey));
        mList.add(mContext.getString(R.string.category_select_Tablet));
        mList.add(mContext.getString(R.string.category_select_Toy));
        mList.add(mContext.getString(R.string.category_select_Umbrella));
        mList.add(mContext.getString(R.string.category_select_Wallet));

        if (!mList.contains(category)) {
            return -1;
        }

        return mList.indexOf(category);
    }
}
