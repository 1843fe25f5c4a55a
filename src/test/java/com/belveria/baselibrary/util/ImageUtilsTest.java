package com.belveria.baselibrary.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** A picture is brought down to the size asked for before it is kept. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** 1200 x 800 with 1000 as the most: sampling would not halve it, so the rescale brings it to 1000 x 666. */
    @Test
    public void aLittleTooLargeIsScaledDown() throws Exception {
        File src = dir.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File dst = new File(dir.getRoot(), "small.jpg");
        ImageUtils.saveCompressedImage(src.getPath(), dst, 1000);

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dst.getPath(), o);
        assertEquals(1000, o.outWidth);
        assertEquals(666, o.outHeight);
    }
}
