/*
 * Turns a string resource into clickable, styled text on a TextView. setSpan builds a
 * SpannableString and, if a size is given, applies an absolute size converted from sp by sp2px. It
 * then adds a ClickableSpan that forwards clicks to the given listener and draws the chosen colour
 * and underline. Last, it installs LinkMovementMethod so touches reach the span.
 */
package com.dalnero.nbiot.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dalnero.cube.application.MyApplication;

public class TextViewUtils {

    /**
     * @param textView  需要设置的textView
     * @param str  需要设置的SPAN字串
     * @param Underline 下划线
     * @param colorRes  颜色
     * @param start_len start_len=-1 代表的是从第一位开始
     * @param end_len   end_len=-1,代表到末尾
     * @param sizeSp    设置span字符串的大小
     * @param lister    点击事件
     description : 设置点击事件 字体 颜色 大小
     */
    public static void setSpan(TextView textView, int str, boolean Underline, int colorRes, int start_len, int end_len, int sizeSp, final View.OnClickListener lister) {
        final Context mContext = MyApplication.getContext();
        // A transparent highlight hides the background tint the TextView would otherwise draw
        // while the link is pressed.
        textView.setHighlightColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        String strline = mContext.getString(str);
        SpannableString spanablestr = new SpannableString(strline);
        // A negative start or end means the start or end of the whole string. An end past the
        // string's length makes setSpan throw.
        if (start_len <= -1) {
            start_len = 0;
        }
        if (end_len <= -1) {
            end_len = strline.length();
        }
        if (sizeSp > 0) {
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(sp2px(mContext, sizeSp));
            spanablestr.setSpan(span, start_len, end_len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        spanablestr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {

                if (lister != null) {
                    lister.onClick(view);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                int color;
                // Resolved on each redraw: -1 means blue, and any other value is a colour resource
                // id.
                if (colorRes == -1) {
                    color = Color.BLUE;//默认颜色
                } else {
                    color = ContextCompat.getColor(mContext, colorRes);
                }
                ds.setColor(color);
                ds.setUnderlineText(Underline);//是否带有下划线
            }
        }, start_len, end_len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The movement method set next is what lets the ClickableSpan receive taps; without it the
        // span only draws.
        textView.setText(spanablestr);
        //设置movementMethod
        textView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * 将sp值转换为px值，保证文字大小不变
     */
    private static int sp2px(Context context, float spValue) {
        // Rounds half up: 15 sp at scaledDensity 1.5 gives 22.5 + 0.5, which truncates to 23 px,
        // the pixel value AbsoluteSizeSpan expects.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
}
