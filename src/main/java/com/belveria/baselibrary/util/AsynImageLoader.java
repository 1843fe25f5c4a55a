/*
 * Loads bitmaps for ImageViews from URLs or local paths, keeping a disk copy of downloaded images
 * in a cache directory and the raw bytes of small files in a static in-memory LRU cache. A request
 * first tries the disk copy for its key. On a miss it is queued in the static imageViews map, and
 * the first request for the key starts a background thread that runs the supplied Loader and posts
 * the result to this instance's handler. A later request for a key already queued waits on that
 * load instead of starting its own thread. The handler callback drains the queued jobs for the
 * key, sets the bitmap only on views whose tag still equals the key, and reports each outcome to
 * the job's ImageCallback. Decoding is downsampled by powers of two, to at most 1024 pixels per
 * side by default or to a SizeType limit.
 */
package com.belveria.baselibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class AsynImageLoader {

    private static final String TAG = "AsynImageLoader";

    private static final int MIN_THUMB_SIZE = 50;

    private static final int DEFAULT_SAMPLE_SIZE_SCALE = 8;

    private static final int MAXMEMONRY = (int) Runtime.getRuntime().maxMemory();

    /**
     * Capacity is counted in bytes, since sizeOf returns the array length: one eighth of the VM's
     * maximum heap, e.g. 32 MiB when maxMemory is 256 MiB. Keys are file paths and values are
     * whole encoded files, not decoded pixels. The cache is shared by all instances.
     */
    public static LruCache<String, byte[]> streamCache = new LruCache<String, byte[]>(MAXMEMONRY / DEFAULT_SAMPLE_SIZE_SCALE) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    /**
     * Directory where downloaded images are stored, ending in "/" once set. It stays null until
     * setCacheDir runs; loadDrawable and loadImageFromNet fill in a default under external storage
     * when it is null.
     */
    private static String cacheDir = null;
    private static BitmapFactory.Options imgReadOpts = null;
    private static BitmapFactory.Options netOpts = null;
    /**
     * Size threshold for loadImageFromLocal: files reported as 1048576 bytes or more are decoded
     * from disk and are not copied into streamCache.
     */
    private static int F1M = 1 * 1024 * 1024;

    static {

        imgReadOpts = new BitmapFactory.Options();
        imgReadOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        imgReadOpts.inPurgeable = true;
        imgReadOpts.inInputShareable = true;
        imgReadOpts.inSampleSize = 8;

        // Template for decode options. newNetOpts copies these three fields into a fresh Options
        // for each decode, and nothing in this class changes netOpts after this block.
        netOpts = new BitmapFactory.Options();
        netOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        netOpts.inPurgeable = true;
        netOpts.inInputShareable = true;

        // Initialised here so the map exists before any instance is built; the constructor's null
        // check then finds it already set.
        imageViews = new HashMap<String, ArrayList<ImageLoadJob>>();
    }

    /**
     * 获取缓存目录地址
     *
     * @return
     */
    public static String getCacheDir() {
        return cacheDir;
    }

    /**
     * Null or empty input is ignored. A missing trailing slash is added, so "/sdcard/img" becomes
     * "/sdcard/img/". If a plain file occupies that path it is deleted so the directory can be
     * created in its place.
     */
    public static void setCacheDir(String d) {
        if (TextUtils.isEmpty(d)) {
            return;
        }

        cacheDir = d;
        if (!cacheDir.endsWith("/")) {
            cacheDir += "/";
        }
        File _f = new File(cacheDir);
        if (_f.isFile()) {
            _f.delete();
        }
        if (!_f.exists()) {
            _f.mkdirs();
        }
    }

    /**
     * Receives each result. The view argument is null for jobs queued without a view, and the
     * bitmap is null when loading failed or when the view's tag no longer matched the key.
     */
    public interface ImageCallback {
        public void imageLoaded(ImageView paramImageView, String url, Bitmap bitmap);
    }

    /**
     * Fetches a bitmap for a key on the background thread; each public load method passes one that
     * picks the full-size or size-limited route.
     */
    private interface Loader {
        public Bitmap load(String url);
    }

    /**
     * Pending requests keyed by URL or local path. A key is present from the moment its first job
     * is queued until the handler removes the whole list, and every access is synchronized on the
     * map itself. Because the map is static, the handler of the instance that started a load
     * delivers to jobs queued through any instance.
     */
    private static HashMap<String, ArrayList<ImageLoadJob>> imageViews;

    /**
     * Per-instance target for the ThreadLoadJob messages that background threads post when a load
     * finishes.
     */
    private WeakHandler handler = null;

    public AsynImageLoader() {

        if (imageViews == null) {
            imageViews = new HashMap<>();
        }
        // Runs for each posted ThreadLoadJob. Taking and removing the list under the lock before
        // iterating means a request arriving after this point queues a fresh list and starts its
        // own load instead of being lost.
        handler = new WeakHandler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg.obj != null && msg.obj instanceof ThreadLoadJob) {
                    ThreadLoadJob threadLoadJob = (ThreadLoadJob) msg.obj;
                    if (TextUtils.isEmpty(threadLoadJob.url)) {
                        return false;
                    }
                    ArrayList<ImageLoadJob> jobs = null;
                    synchronized (imageViews) {
                        jobs = imageViews.get(threadLoadJob.url);
                        imageViews.remove(threadLoadJob.url);
                    }
                    if (jobs == null) {
                        return false;
                    }
                    for (int i = 0; i < jobs.size(); i++) {
                        ImageLoadJob imageLoadJob = jobs.get(i);
                        if (imageLoadJob == null) {
                            continue;
                        }
                        // Jobs without a view only get the callback, carrying whatever bitmap came
                        // back, possibly null.
                        if (imageLoadJob.imageView == null) {
                            if (imageLoadJob.callback != null) {
                                imageLoadJob.callback.imageLoaded(null, threadLoadJob.url, threadLoadJob.bmp);
                            }
                            continue;
                        }
                        try {
                            // The tag was set to the key when the request was made. If the view
                            // has since been given another key, for example when a list row is
                            // reused, this older result is not shown on it.
                            Object obj = imageLoadJob.imageView.getTag();
                            if (obj != null && obj.equals(threadLoadJob.url)) {
                                Bitmap loadedBitmap = threadLoadJob.bmp;
                                // Bitmaps outside 1 to 4096 pixels per side are not set. The job
                                // then falls through to a callback with a null bitmap, as it also
                                // does when anything in this block throws.
                                if (loadedBitmap != null && loadedBitmap.getWidth() > 0 && loadedBitmap.getWidth() <= 4096 && loadedBitmap.getHeight() > 0 && loadedBitmap.getHeight() <= 4096) {
                                    (imageLoadJob.imageView).setImageBitmap(loadedBitmap);
                                    if (imageLoadJob.callback != null) {
                                        imageLoadJob.callback.imageLoaded(imageLoadJob.imageView, threadLoadJob.url, loadedBitmap);
                                    }
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                        }
                        if (imageLoadJob.callback != null) {
                            imageLoadJob.callback.imageLoaded(imageLoadJob.imageView, threadLoadJob.url, null);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * 清除流缓存
     *
     * @param key 文件缓存路径
     */
    public static void clean(String key) {
        clean(key, SizeType.SIZE_TYPE_SCALE_DEFAULT);
    }

    /**
     * Drops only the in-memory bytes for the key. The disk file stays, so the next
     * loadImageFromLocal call rereads it from disk.
     */
    public static void clean(String key, SizeType type) {
        streamCache.remove(key);
    }

    /**
     * 从网络上获取Bitmap
     *
     * @param imageView
     * @param imageUrl
     * @return
     */
    public Bitmap loadDrawableFromNet(ImageView imageView, String imageUrl) {
        return loadDrawableFromNet(imageView, imageUrl, SizeType.SIZE_TYPE_SCALE_DEFAULT);
    }

    /**
     * 从网络上获取Bitmap
     *
     * @param imageView
     * @param imageUrl
     * @param imageCallback
     * @return
     */
    public Bitmap loadDrawableFromNet(ImageView imageView, String imageUrl, ImageCallback imageCallback) {
        return loadDrawableFromNet(imageView, imageUrl, SizeType.SIZE_TYPE_SCALE_DEFAULT, imageCallback);
    }

    public Bitmap loadDrawableFromNet(ImageView imageView, String imageUrl, final SizeType sizeType) {
        return loadDrawableFromNet(imageView, imageUrl, sizeType, null);
    }

    /**
     * Returns a bitmap at once only when the disk copy for the URL decodes; otherwise returns null
     * and delivers later through the handler. An empty URL returns null without any callback.
     */
    public Bitmap loadDrawableFromNet(ImageView imageView, String imageUrl, final SizeType sizeType, ImageCallback imageCallback) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        // The handler compares this tag against the key, so it has to be set before the load
        // starts.
        if (imageView != null) {
            imageView.setTag(imageUrl);
        }

        // The default SizeType, or null, downloads and decodes at up to 1024 px per side; any
        // other type downloads and decodes under that type's pixel limit.
        return loadDrawable(imageView, imageUrl, null, sizeType, imageCallback, new Loader() {
            @Override
            public Bitmap load(String url) {
                Bitmap bmp = null;
                if (sizeType == null || sizeType == SizeType.SIZE_TYPE_SCALE_DEFAULT) {
                    bmp = loadImageFromNet(url);
                } else {
                    bmp = loadLimitSizeImageFromNet(url, sizeType.getLimitSize());
                }
                return bmp;
            }
        });
    }

    /**
     * 从路径下加载Bitmap
     *
     * @param imageView
     * @param localPath
     * @return
     */
    public Bitmap loadDrawableFromLocal(ImageView imageView, String localPath) {
        // Same flow as loadDrawableFromNet but without a callback. The background load reads the
        // path itself, while loadDrawable first probes the cache directory under the mangled form
        // of this path.
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        if (imageView != null) {
            imageView.setTag(localPath);
        }

        return loadDrawable(imageView, localPath, null, SizeType.SIZE_TYPE_SCALE_DEFAULT, null, new Loader() {
            @Override
            public Bitmap load(String url) {
                return loadImageFromLocal(url);
            }
        });
    }

    public Bitmap loadDrawableFromLocal(ImageView imageView, String localPath, final SizeType sizeType) {
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }

        if (imageView != null) {
            imageView.setTag(localPath);
        }

        return loadDrawable(imageView, localPath, null, sizeType, null, new Loader() {
            @Override
            public Bitmap load(String url) {
                Bitmap bmp = null;
                if (sizeType == null || sizeType == SizeType.SIZE_TYPE_SCALE_DEFAULT) {
                    bmp = loadImageFromLocal(url);
                } else {
                    bmp = loadLimitSizeImageFromLocal(url, sizeType.getLimitSize());
                }
                return bmp;
            }
        });
    }

    /**
     * 加载本地图片
     *
     * @param imageView
     * @param localPath
     * @param cachedPath
     * @return
     */
    public Bitmap loadDrawableFromLocal(ImageView imageView, String localPath, final String cachedPath) {
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }

        if (imageView != null) {
            imageView.setTag(localPath);
        }

        return loadDrawable(imageView, localPath, cachedPath, SizeType.SIZE_TYPE_SCALE_DEFAULT, null, new Loader() {
            @Override
            public Bitmap load(String url) {
                return loadImageFromLocal(url);
            }
        });
    }

    /**
     * Here the probe in loadDrawable uses the default size rule while the background load honours
     * sizeType; cachedPath is passed along to loadDrawable.
     */
    public Bitmap loadDrawableFromLocal(ImageView imageView, String localPath, final String cachedPath, final SizeType sizeType) {
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }

        if (imageView != null) {
            imageView.setTag(localPath);
        }

        return loadDrawable(imageView, localPath, cachedPath, SizeType.SIZE_TYPE_SCALE_DEFAULT, null, new Loader() {
            @Override
            public Bitmap load(String url) {
                Bitmap bmp = null;
                if (sizeType == null || sizeType == SizeType.SIZE_TYPE_SCALE_DEFAULT) {
                    bmp = loadImageFromLocal(url);
                } else {
                    bmp = loadLimitSizeImageFromLocal(url, sizeType.getLimitSize());
                }
                return bmp;
            }
        });
    }

    /**
     * Core of every public load: ensure cacheDir, try the disk copy synchronously, then either use
     * it or queue a job and, for the first job of the key, start a thread running loader. Returns
     * null whenever the result will arrive through the handler or the view is already waiting on
     * this key.
     */
    private Bitmap loadDrawable(final ImageView imageView, final String imageUrl, final String cachedPath, final SizeType sizeType, final ImageCallback imageCallback, final Loader loader) {
        if (cacheDir == null) {
            setCacheDir(Environment.getExternalStorageDirectory().getPath() + "/imageCache/");
        }
        Bitmap bmp = null;
        try {
            String filename = imageUrl.replace("/", "_").replace(":", "_");
            String pathname = cacheDir + filename;
            if (sizeType == null || sizeType == SizeType.SIZE_TYPE_SCALE_DEFAULT) {
                bmp = loadImageFromLocal(pathname);
            } else {
                bmp = loadLimitSizeImageFromLocal(pathname, sizeType.getLimitSize());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (imageViews) {
            ArrayList<ImageLoadJob> jobs = imageViews.get(imageUrl);
            // containsView() matches an ImageView by identity. A view already waiting
            // on this key is not queued twice.
            if (jobs != null && containsView(jobs, imageView)) {
                return null;
            }
            // A job is queued when a load for this key is already in flight, even if the disk copy
            // decoded, so this view gets the same delivery as the others; it is also queued on a
            // miss. With no jobs pending and a decoded bitmap, nothing is queued and the bitmap is
            // used at once.
            if ((jobs != null && jobs.size() > 0) || bmp == null) {
                if (jobs == null) {
                    jobs = new ArrayList<ImageLoadJob>();
                    imageViews.put(imageUrl, jobs);
                }
                jobs.add(new ImageLoadJob(imageView, imageCallback));
                // A second or later job means a thread for this key is already running.
                // containsView never matches a null view, so several view-less jobs can collect on
                // one key.
                if (jobs.size() > 1) {
                    return null;
                }

            }
        }
        if (bmp != null) {
            try {
                if (imageView != null) {
                    // Same 4096 bound as the handler; unlike there, the callback below still
                    // receives the bitmap when it is out of bounds.
                    if (bmp.getWidth() > 0 && bmp.getWidth() <= 4096 && bmp.getHeight() > 0 && bmp.getHeight() <= 4096) {
                        imageView.setImageBitmap(bmp);
                    }
                }
                if (imageCallback != null) {
                    imageCallback.imageLoaded(imageView, imageUrl, bmp);
                }

                return bmp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on a cache miss, or when applying the cached bitmap threw.
        new Thread() {
            public void run() {
                Bitmap loadedBitmap = loader.load(imageUrl);
                // A recycled bitmap is reported as a failure, so jobs receive a null bitmap.
                if (loadedBitmap == null || loadedBitmap.isRecycled()) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = new ThreadLoadJob(imageUrl, null);
                    handler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = new ThreadLoadJob(imageUrl, loadedBitmap);
                    handler.sendMessage(msg);
                }
            }
        }.start();
        return null;
    }

    /**
     * Compares by identity, not equals; a null view is never reported as present.
     */
    private boolean containsView(ArrayList<ImageLoadJob> jobs, ImageView view) {
        if (view == null) {
            return false;
        }
        for (ImageLoadJob job : jobs) {
            if (job != null && job.imageView == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * One waiting request: the view to update, which may be null, and its optional callback.
     */
    private class ImageLoadJob {
        public ImageView imageView;
        public ImageCallback callback;

        public ImageLoadJob(ImageView paramImageView, ImageCallback paramImageCallback) {
            imageView = paramImageView;
            callback = paramImageCallback;
        }

        /**
         * Equal to the exact ImageView instance it wraps, otherwise only to itself; containsView
         * does not rely on this.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof ImageView && obj == imageView) {
                return true;
            } else {
                return super.equals(obj);
            }
        }
    }

    /**
     * Message payload carrying the key and the loaded bitmap, which is null on failure.
     */
    private class ThreadLoadJob {
        public String url;
        public Bitmap bmp;

        public ThreadLoadJob(String url, Bitmap bmp) {
            this.url = url;
            this.bmp = bmp;
        }
    }

    /**
     * True from the moment a request for url is queued until the handler takes its jobs; a hit
     * served straight from the disk copy is never reported as loading.
     */
    public boolean isImageUrlInLoading(String url) {
        synchronized (imageViews) {
            ArrayList<ImageLoadJob> jobs = imageViews.get(url);
            if (jobs != null && jobs.size() >= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the disk copy when it decodes; otherwise downloads the URL into the cache file and
     * decodes that file, returning null on any failure, including OutOfMemoryError.
     */
    public Bitmap loadImageFromNet(String url) {
        if (cacheDir == null) {
            setCacheDir(Environment.getExternalStorageDirectory().getPath() + "/imageCache/");
        }
        InputStream input = null;
        Bitmap bitmap = null;
        try {
            String filename = url.replace("/", "_").replace(":", "_");
            String pathname = cacheDir + filename;
            bitmap = loadImageFromLocal(pathname);
            if (bitmap != null) {
                return bitmap;
            }
            // Opening this stream creates or truncates the cache file before the download begins.
            FileOutputStream output = new FileOutputStream(pathname);
            try {
                try {
                    // The body is copied in 2048-byte chunks until read reports no more data.
                    InputStream content = (InputStream) new URL(url).getContent();
                    input = content;
                    byte buffer[] = new byte[2048];
                    while (true) {
                        int i = input.read(buffer);
                        if (i <= 0) {
                            break;
                        }
                        output.write(buffer, 0, i);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed download leaves no file behind, so the later decode returns null
                    // and the next request goes to the network again.
                    new File(pathname).delete();
                }
            } finally {
                // The output is closed even when the download failed. A failed download's partial
                // file is deleted in the catch above.
                if (input != null) input.close();
                output.flush();
                output.close();
            }
            // Drops any stale bytes held for this path before rereading, so the new file, not an
            // older cached copy, is decoded and cached.
            clean(pathname);
            bitmap = loadImageFromLocal(pathname);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            LogUtil.e(TAG, "OOM loadImageFromNet");
        }
        return bitmap;
    }

    /**
     * Sources are tried in order: bytes in streamCache, then the file. If cached bytes fail to
     * decode, the file is read again. A missing file or failed decode yields null; errors,
     * including OutOfMemoryError, are logged rather than thrown.
     */
    public Bitmap loadImageFromLocal(String pathname) {
        Bitmap bitmap = decodeBytes(streamCache.get(pathname));
        FileInputStream fileInputStream = null;
        if (bitmap == null) {
            LogUtil.e("----", "not in streamCache");
            ByteArrayOutputStream bos = null;
            try {
                fileInputStream = new FileInputStream(pathname);
                boolean isTrans = true;
                // On a freshly opened FileInputStream, available() reports the remaining bytes,
                // i.e. the file size. Files at or above the threshold skip the byte cache, so
                // large images never take up streamCache space.
                if (fileInputStream.available() >= F1M) {
                    LogUtil.e("----", "size bigger than 1M");
                    isTrans = false;
                    bitmap = decodeFile(pathname);
                }
                if (isTrans) {
                    LogUtil.e("----", "read to streamCache");
                    bos = new ByteArrayOutputStream(1024);
                    byte[] rawdata = new byte[2048];
                    while (true) {
                        int i = fileInputStream.read(rawdata);
                        if (i <= 0) {
                            break;
                        }
                        bos.write(rawdata, 0, i);
                    }

                    byte[] data = bos.toByteArray();
                    // The whole encoded file is cached under its path; the LRU may evict older
                    // entries to stay within its byte budget.
                    streamCache.put(pathname, data);
                    bitmap = decodeBytes(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
                LogUtil.e(TAG, "OOM loadImageFromLocal");
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        } else {
            LogUtil.e("----", "in streamCache");
        }
        return bitmap;
    }

    /**
     * Decodes to at most 1024 px per side. Null data gives null without decoding.
     */
    private Bitmap decodeBytes(byte[] data) {
        Bitmap bitmap = null;
        if (data != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Each decode uses its own copy of the netOpts settings, starting at sample size 1.
                BitmapFactory.Options decodeOpts = newNetOpts();
                decodeOpts.inSampleSize = 1;
                // The sample size doubles for each halving of the bounds. For example,
                // 3000x2000 halves to 1500x1000 (sample 2), then 750x500 (sample 4), and the loop
                // stops there.
                while ((options.outWidth > 1024) || (options.outHeight > 1024)) {
                    options.outWidth /= 2;
                    options.outHeight /= 2;
                    decodeOpts.inSampleSize *= 2;
                }
                // decodeOpts keeps inJustDecodeBounds at its default false, so this pass builds
                // the real bitmap.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOpts);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
                LogUtil.e(TAG, "OOM decodeBytes");
            }
        }
        return bitmap;
    }

    /**
     * Copies only the config and the two purgeable flags; sample size and bounds mode stay at
     * their defaults.
     */
    private static BitmapFactory.Options newNetOpts() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = netOpts.inPreferredConfig;
        opts.inPurgeable = netOpts.inPurgeable;
        opts.inInputShareable = netOpts.inInputShareable;
        return opts;
    }

    /**
     * Same 1024 px rule as decodeBytes, reading the file twice (bounds, then pixels) instead of a
     * byte array; used for files too large for streamCache.
     */
    private Bitmap decodeFile(String pathname) {
        Bitmap bitmap = null;
        if (pathname != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pathname, options);
                BitmapFactory.Options decodeOpts = newNetOpts();
                decodeOpts.inSampleSize = 1;
                while ((options.outWidth > 1024) || (options.outHeight > 1024)) {
                    options.outWidth /= 2;
                    options.outHeight /= 2;
                    decodeOpts.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeFile(pathname, decodeOpts);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
                LogUtil.e(TAG, "OOM decodeFile");
            }
        }
        return bitmap;
    }

    /**
     * Same halving rule, but against limitSize. With limit 512, 2048x1024 goes to 1024x512 (sample
     * 2) and then 512x256 (sample 4). Returns null on any failure.
     */
    public Bitmap loadLimitSizeImageFromLocal(String pathname, int limitSize) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathname, opts);
            opts.inSampleSize = 1;

            while (opts.outWidth > limitSize || opts.outHeight > limitSize) {
                opts.outWidth /= 2;
                opts.outHeight /= 2;
                opts.inSampleSize *= 2;
            }

            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            // The same Options object did the bounds pass, so bounds mode has to be switched off
            // here or the second decode would return no bitmap.
            opts.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(pathname, opts);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            LogUtil.e(TAG, "OOM loadLimitSizeImageFromLocal");
        }
        return null;
    }

    /**
     * Prefers an existing cache file, decoded under the limit. Otherwise it downloads into memory,
     * writes the bytes to the cache file when cacheDir is set, and decodes from the in-memory
     * bytes. Neither path puts anything in streamCache. With limit 128, a 600x400 image halves to
     * 300x200 (sample 2), 150x100 (sample 4), then 75x50 (sample 8).
     */
    public Bitmap loadLimitSizeImageFromNet(String url, int limitSize) {
        try {
            String filename = url.replace("/", "_").replace(":", "_");
            File file = new File(cacheDir + filename);
            if (!TextUtils.isEmpty(cacheDir) && file.exists()) {
                return loadLimitSizeImageFromLocal(cacheDir + filename, limitSize);
            }
            InputStream input = null;
            byte[] data = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                input = (InputStream) new URL(url).getContent();
                byte[] rawdata = new byte[2048];

                int i;
                while ((i = input.read(rawdata)) > 0) {
                    baos.write(rawdata, 0, i);
                }

                input.close();
                data = baos.toByteArray();
                baos.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                LogUtil.e(TAG, "OOM loadLimitSizeImageFromNet");
                return null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }

            // If writing the cache file throws, the outer catch returns null even though the bytes
            // were downloaded.
            if (!TextUtils.isEmpty(cacheDir)) {
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(data);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            opts.inSampleSize = 1;

            while (opts.outWidth > limitSize || opts.outHeight > limitSize) {
                opts.outWidth /= 2;
                opts.outHeight /= 2;
                opts.inSampleSize *= 2;
            }

            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            LogUtil.e(TAG, "OOM loadLimitSizeImageFromNet");
        }
        return null;
    }

    /**
     * Pixel limit for the longer side for each size class. The value 1 of SIZE_TYPE_SCALE_DEFAULT
     * is not used as a limit: every caller checks for it and takes the full-size route capped at
     * 1024 px instead.
     */
    public enum SizeType {
        SIZE_TYPE_SCALE_DEFAULT(1), SIZE_TYPE_SMALLER(128), SIZE_TYPE_SMALL(512), SIZE_TYPE_NORMAL(1024);
        private int size;

        private SizeType(int size) {
            this.size = size;
        }

        public int getLimitSize() {
            return size;
        }
    }

    /**
     * Same mangling that loadDrawable uses, so getCacheDir() followed by this name is where the
     * disk copy of url is stored.
     */
    public String getURLCacheFileName(String url) {
        return url.replace("/", "_").replace(":", "_");
    }

    public void cleanAll() {

    }
}
