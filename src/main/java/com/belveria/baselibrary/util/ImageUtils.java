/*
 * Shrinks images, either by lowering JPEG quality or by decoder subsampling, and writes resized
 * copies to files. Each resize path first decodes only the bounds to read outWidth and outHeight.
 * It then derives an inSampleSize from those and the target, and decodes again with pixels.
 * BitmapFactory rounds that value down to a power of two and treats anything below 1 as 1. On
 * failure the Bitmap-returning methods swallow the exception and return null, while the save
 * methods print the stack trace.
 */
package com.belveria.baselibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageUtils {

    public static String TAG = "ImageUtils";

    /**
     * Lowers JPEG quality in steps of 10 until the encoded size, in whole kilobytes by integer
     * division, is no more than wantKBSize, then decodes those bytes back into a new Bitmap.
     */
    public static Bitmap compressImage(Bitmap image,int wantKBSize) {
        Bitmap bitmap = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int options = 100;
            //CompressFormat format, int quality, OutputStream stream
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // Each pass re-encodes the original image rather than the previous output, so the
            // first pass uses quality 100 and later passes use 90, 80 and so on.
            while ( baos.toByteArray().length/1024>wantKBSize) {  //循环判断压缩后图片是否大于wantKBSize,大于继续压缩

                baos.reset();//重置baos即清空baos

                image.compress(Bitmap.CompressFormat.JPEG, options, baos);

                options -= 10;//每次都减少10

            }

            // The returned Bitmap comes from the last encoding reached; any exception leaves it
            // null.
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            bitmap = BitmapFactory.decodeStream(isBm, null, null);
        }catch (Exception e){
        }
        return bitmap;
    }
    /**
     * Subsamples a file by the mean of the width and height ratios. For a 4000x3000 file with ww
     * and hh of 1000 that is (4 + 3) / 2 = 3.5, cast to 3, which the decoder rounds down to 2,
     * giving 2000x1500.
     */
    public static Bitmap compressImage(String imgFile, float ww,float hh) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;//只读边,不读内容
        // With inJustDecodeBounds set, this decode returns no pixels and only fills outWidth and
        // outHeight.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile, newOpts);

        newOpts.inJustDecodeBounds = false;
        float w = newOpts.outWidth;
        float h = newOpts.outHeight;
        int be = (int)((w / ww + h / hh) / 2.0F);//设置缩放比例
        newOpts.inSampleSize = be;//设置采样率

        try{
            bitmap = BitmapFactory.decodeFile(imgFile, newOpts);
        }catch (Exception e){
        }

        return bitmap;

    }
    /**
     * Same sampling rule as the file variant, applied to an in-memory Bitmap by first encoding it
     * to JPEG at quality 100.
     */
    public static Bitmap compressImage(Bitmap image,float ww,float hh) {
        Bitmap bitmap = null;
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = true;//只读边,不读内容
            bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

            newOpts.inJustDecodeBounds = false;
            float w = newOpts.outWidth;
            float h = newOpts.outHeight;
            int be = (int)((w / ww + h / hh) / 2.0F);//设置缩放比例
            newOpts.inSampleSize = be;//设置采样率

            // A fresh stream over the same bytes is needed because the bounds pass already
            // consumed isBm.
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, newOpts);
        }catch (Exception e){
        }

        return bitmap;

    }

    /**
     * Samples by the smaller of the two ratios, rounded, so 4000x3000 with ww and hh of 1000 gives
     * min(4, 3) = 3, decoded at a factor of 2. A ".png" extension in any case is written as PNG,
     * and anything else as JPEG at quality 80.
     */
    public static void saveCompressedImage(final String imgSource , final File dstFile ,
                                           final float ww , final float hh )
    {
        final String imgFile=imgSource;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;//只读边,不读内容
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile, options);


        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        int resizeSampleSize = Math.round(Math.min( originalWidth/ww , originalHeight / hh ));

        options.inSampleSize = resizeSampleSize ;
        LogUtil.d(TAG, "load image from: " + imgSource);
        LogUtil.d(TAG, "original resolutions: " + originalWidth + "x" + originalHeight);

        LogUtil.d(TAG, "resizeSampleSize="+resizeSampleSize);
        options.inJustDecodeBounds = false;




        try{

            bitmap = BitmapFactory.decodeFile(imgFile, options);
            FileOutputStream fileOutputStream = new FileOutputStream(dstFile);
            if(dstFile.getName().toLowerCase().endsWith(".png")){
                bitmap.compress(Bitmap.CompressFormat.PNG, 100 ,fileOutputStream);
            }else{
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            }

            fileOutputStream.flush();
            fileOutputStream.close();

        }catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Fits the image within a maxHW square: images already small enough are copied, others are
     * subsampled close to the limit and then scaled exactly.
     */
    public static void saveCompressedImage(final String imgSource, final File dstFile,
                                           final float maxHW)
    {
        final String imgFile=imgSource;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;//只读边,不读内容
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile, options);


        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        // The larger ratio drives sampling. An image that already fits is copied unchanged, with
        // no re-encode.
        int resizeSampleSize = Math.round(Math.max( originalWidth/maxHW , originalHeight / maxHW));
        if(Math.max(originalWidth, originalHeight) <= maxHW)
        {
            FileUtil.copyFile(new File(imgSource) , dstFile );
            return;
        }

        options.inSampleSize = Math.max(1 , resizeSampleSize );

        LogUtil.d(TAG, "load image from: " + imgSource);
        LogUtil.d(TAG, "original resolutions: " + originalWidth + "x" + originalHeight);

        LogUtil.d(TAG, "resizeSampleSize="+resizeSampleSize);
        options.inJustDecodeBounds = false;




        try{

            bitmap = BitmapFactory.decodeFile(imgFile, options);

            // The decoder rounds the sample size down to a power of two, so the result can still
            // exceed maxHW. With maxHW 1500, a 4000x3000 image samples by round(2.67) = 3 but
            // decodes at 2, as 2000x1500.
            if(bitmap.getWidth()>maxHW || bitmap.getHeight()>maxHW)
            {
                float ww = maxHW;
                float hh = maxHW;
                float bbWidth = (bitmap.getWidth());
                float bbHeight = (bitmap.getHeight());

                // The smaller ratio keeps the aspect and fits both sides: min(1500/2000,
                // 1500/1500) = 0.75 scales 2000x1500 to 1500x1125.
                float rr = Math.min( ww / bbWidth , hh / bbHeight  );

                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(rr*( bitmap.getWidth()) ), (int)(rr*(bitmap.getHeight()) ), true);
            }
            FileOutputStream fileOutputStream = new FileOutputStream(dstFile);
            if(dstFile.getName().toLowerCase().endsWith(".png")){
                // PNG is lossless, so the quality argument does not shrink this output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80 ,fileOutputStream);
            }else{
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            }

            fileOutputStream.flush();
            fileOutputStream.close();

        }catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }


    }


}
