/*
 * Replacement for the ImagePicker library (com.lzy.imagepicker), not served by any registry
 * here: the result contract of ui.ImageGridActivity, which answers with RESULT_CODE_ITEMS and
 * an ArrayList<ImageItem> under EXTRA_RESULT_ITEMS.
 */
package com.lzy.imagepicker;

public class ImagePicker {
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
}
