/*
 * Bottom action sheet in the iOS style: an optional title, a column of item buttons and a cancel
 * button. Built in a chain: new ActionSheetDialog(activity).builder().setCancelable(..)
 * .setTitle(..).setCanceledOnTouchOutside(..).addSheetItem(..)...show(). Items are numbered from 1
 * in the order they are added; tapping one closes the sheet and reports that number.
 */
package com.dalnero.cube.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnero.cube.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选择框
 */
public class ActionSheetDialog {

    /**
     * The activity given to the constructor; inflation, the dialog and every item TextView are
     * built from it.
     */
    private Context context;
    /**
     * Null until builder runs; setCancelable, setCanceledOnTouchOutside, show and both kinds of
     * click handler all go through it.
     */
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_cancel;
    private LinearLayout lLayout_content;
    /**
     * Created on the first addSheetItem; if no item is ever added it stays null, and setSheetItems
     * then draws nothing.
     */
    private List<SheetItem> sheetItemList;
    private int screenWidth;

    public ActionSheetDialog(Activity activity) {
        this.context = activity;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Read once here, so the sheet's minimum width is the screen width when the dialog was
        // constructed, not after a later rotation.
        screenWidth = metrics.widthPixels;
    }

    /**
     * Inflates the sheet and wraps it in a dialog anchored at the bottom of the window; must be
     * called before the other setters.
     */
    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.free_exercise_action_sheet_dialog_layout, null);
        // Makes the sheet at least as wide as the screen, whatever its content needs.
        view.setMinimumWidth(screenWidth);

        lLayout_content = view.findViewById(R.id.lLayout_content);
        txt_title = view.findViewById(R.id.txt_title);
        txt_cancel = view.findViewById(R.id.txt_cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses; no item listener is called.
                dialog.dismiss();
            }
        });

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        // START|BOTTOM with x and y set to 0 pins the window to the bottom edge with no offset.
        dialogWindow.setGravity(Gravity.START | Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        // The title view is shown only when setTitle is called, so a sheet without a title keeps
        // the layout's default visibility for it.
        txt_title.setVisibility(View.VISIBLE);
        txt_title.setText(title);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * @param strItem  条目名称
     * @param color    条目字体颜色，null 时为蓝色
     * @param listener 点击回调，参数为从 1 开始的序号
     */
    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
        if (sheetItemList == null) {
            sheetItemList = new ArrayList<SheetItem>();
        }
        sheetItemList.add(new SheetItem(strItem, color, listener));
        return this;
    }

    private void setSheetItems() {
        // With no items nothing is added, and views from an earlier show are not removed either.
        if (sheetItemList == null || sheetItemList.size() <= 0) {
            return;
        }
        // Removes item views from an earlier show, recognised by their SheetItem tag, so calling
        // show again does not duplicate rows; walking backwards keeps the remaining indices valid
        // during removal, and children without that tag are kept.
        for (int i = lLayout_content.getChildCount() - 1; i >= 0; i--) {
            if (lLayout_content.getChildAt(i).getTag() instanceof SheetItem) {
                lLayout_content.removeViewAt(i);
            }
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 45 dp to pixels rounded to the nearest: at density 3.0 this is (int)(135 + 0.5)
        // = 135; at 1.5 it is (int)(67.5 + 0.5) = 68.
        int height = (int) (45 * density + 0.5f);
        for (int i = 1; i <= sheetItemList.size(); i++) {
            // Counting from 1 makes the number the listener receives the item's 1-based position;
            // the final copy is what the click handler captures.
            final int index = i;
            SheetItem sheetItem = sheetItemList.get(i - 1);
            final OnSheetItemClickListener listener = sheetItem.itemClickListener;

            TextView textView = new TextView(context);
            textView.setTag(sheetItem);
            textView.setText(sheetItem.name);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);
            // A null colour falls back to Blue; the colour's string is parsed by Color.parseColor.
            SheetItemColor color = sheetItem.color == null ? SheetItemColor.Blue : sheetItem.color;
            textView.setTextColor(Color.parseColor(color.getName()));
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, and a null listener still closes the
                    // sheet.
                    if (listener != null) {
                        listener.onClick(index);
                    }
                    dialog.dismiss();
                }
            });
            lLayout_content.addView(textView);
        }
    }

    public void show() {
        // Item views are built here rather than in addSheetItem, so every item added before show
        // appears, in the order added.
        setSheetItems();
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private static class SheetItem {
        String name;
        OnSheetItemClickListener itemClickListener;
        SheetItemColor color;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
            this.name = name;
            this.color = color;
            this.itemClickListener = itemClickListener;
        }
    }

    public enum SheetItemColor {
        Blue("#037BFF"), Red("#FD4A2E");

        private String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
