/*
 * Blurs a bitmap in place with RenderScript's Gaussian blur intrinsic: the bitmap becomes an input
 * allocation, is blurred into a same-typed output allocation, and the result is copied back into
 * it.
 */
package com.dalnero.cube.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 *  Description : RenderScript模糊
 */
public class RSBlur {
    /**
     * @param context 上下文
     * @param bmp     需要模糊的图片
     * @param radius  模糊半径
     * @return 模糊后的图片
     */
    public static Bitmap blur(Context context, Bitmap bmp, int radius) throws RSRuntimeException {
        // Declared outside the try so that finally can destroy the context even when a later step
        // throws.
        RenderScript rsContext = null;
        try {
            rsContext = RenderScript.create(context);
            rsContext.setMessageHandler(new RenderScript.RSMessageHandler());

            Allocation input = Allocation.createFromBitmap(
                    rsContext, bmp, Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rsContext, input.getType());
            //RenderScript是多个Android上不同的API交互的RS运行时。ScriptIntrinsic提供针对特定功能场景优化的工具包。
            //ScriptIntrinsicBlur 创建一个使用高斯模糊内在函数，模糊一个Allocation，位图，或者其他数据的脚本
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rsContext, Element.U8_4(rsContext));
            blurScript.setInput(input);
            // The intrinsic accepts radii above 0 and up to 25; other values make setRadius throw.
            blurScript.setRadius(radius);
            blurScript.forEach(output);
            // Overwrites the caller's pixels, so the returned bitmap is the same object that was
            // passed in.
            output.copyTo(bmp);
        } finally {
            if (rsContext != null) {
                rsContext.destroy();
            }
        }
        return bmp;
    }
}
