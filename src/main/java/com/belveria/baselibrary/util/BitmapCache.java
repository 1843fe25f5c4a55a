/*
 * Loads local image files as small RGB_565 thumbnails on background thread pools, keeps them in an
 * LruCache keyed by path, and shows them in ImageViews. displayBmp picks an existing path and
 * answers at once from the cache. Otherwise it records the view's pending path and queues a
 * DisplayBmpRunnable or a ResizerBmpRunnable. Two maps keyed by view coordinate the work:
 * theadsCache drops duplicate or superseded requests before decoding, and latestPaths stops a
 * finished load from overwriting a view that has since been given another path. Bitmaps are cached
 * on the worker thread and reach the view or callback through a main-looper Handler.
 */
package com.belveria.baselibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class BitmapCache {
	public final String TAG = getClass().getSimpleName();
	/** 内存缓存 */
	private LruCache<String, Bitmap> mLruCache = null;
	/** 处理图片线程管理器 */
	private ExecutorService displayExecutor,resizerExecutor;
	/** 缓存线程值 */
	private HashMap<ImageView, String> theadsCache;
	/** 每个视图最近一次请求的路径 */
	private final WeakHashMap<ImageView, String> latestPaths = new WeakHashMap<ImageView, String>();
	private Handler myHandler;
	
	/**
	 * 读取的128x128的图片
	 */
	private static final int BITMAP_CACHE_THUMB_WIDTH = 128;
	private static final int BITMAP_CACHE_THUMB_HEIGHT = 128;
	
	public static int LIMIT_SIZE_LARGE = 1024;
	public static int LIMIT_SIZE_NORAL = 512;
	public static int LIMIT_SIZE_SMALL = 128;
	public static int LIMIT_SIZE_SMALLER = 64;
	
	/**
	 * 图片显示回调接口
	 *
	 */
	public interface ImageCallback {
		public void imageLoad(ImageView img, Bitmap bitmap,Object... params);
	}

	public BitmapCache() {
		theadsCache = new HashMap<ImageView, String>();
		displayExecutor = Executors.newFixedThreadPool(getNumCores());
		resizerExecutor = Executors.newFixedThreadPool(getNumCores());
		myHandler = new Handler(Looper.getMainLooper());
		
		// Takes a quarter of the memory the heap can still grow into, capped at an eighth of the
		// maximum heap, with a 2 MB floor; with 256 MB max, 64 MB total and 16 MB free, that is
		// min(52 MB, 32 MB) = 32 MB.
		long cacheSize = Math.max(Math.min((Runtime.getRuntime()
				.maxMemory() - Runtime.getRuntime().totalMemory() + 
				Runtime.getRuntime().freeMemory())/4, Runtime.getRuntime().maxMemory()/8), 1024*1024*2);
		// sizeOf counts bytes, so the capacity computed above is a byte budget rather than an
		// entry count.
		mLruCache = new LruCache<String, Bitmap>((int) cacheSize) {
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	

	/**
	 * Reads the file twice, because the stream used to decode only the bounds has been consumed
	 * and closed before the real decode.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BufferedInputStream in = new BufferedInputStream(
				new FileInputStream(new File(path)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 只读取图片尺寸
		options.inJustDecodeBounds = true;
		Bitmap bitmap = null;
		
		// 原始分辨率
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		
		// 缩放分辨率
		int scale = 0;

		int newX = options.outWidth,newY = options.outHeight;
		int limitSize = BITMAP_CACHE_THUMB_WIDTH;
		// Finds the smallest shift that brings both sides within 128: a 1000x600 image gives
		// 500x300, 250x150, then 125x75, so scale ends at 3. If the bounds decode failed, the -1
		// sizes stay -1 under shifting and the loop stops at scale 0.
		while (true) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			newX = options.outWidth>>scale;
			newY = options.outHeight>>scale;
			
			if(newX <= limitSize && newY <= limitSize ){
				break;
			}else{
				scale++;
			}
		}

		BufferedInputStream reIn = new BufferedInputStream(
				new FileInputStream(new File(path)));
		// The shift count becomes a power-of-two sample size, with a floor of 2. For the 1000x600
		// example that is max(2, 1 << 3) = 8.
		options.inSampleSize = (int) Math.max(2, 1 << scale);
		options.inJustDecodeBounds = false;
		try {
			bitmap = BitmapFactory.decodeStream(reIn, null, options);
		} catch (Exception e) {
			LogUtil.e("", e.toString());
		}catch (OutOfMemoryError e) {
			return null;
		} finally {
			reIn.close();
		}

		return bitmap;
	}
	
	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * 
	 * @return The number of cores, or 1 if failed to get result
	 */
	private static int getNumCores() {
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit number
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}
		// If listFiles returns null, reading its length throws and the catch reports one core. The
		// pattern allows one digit, so only cpu0 to cpu9 are counted.
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// We will return the number of cores
			return files.length;
		} catch (Exception e) {
			e.printStackTrace();
			// Default to reporting only one core
			return 1;
		}
	}
	
	// 以一定的限制大小读取本地图片
	public Bitmap loadLimitSizeImageFromLocal(String localPath,int limitSize){
		Bitmap bm = null;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Fills only outWidth and outHeight; for a missing or unreadable file they are -1, the
			// loop below is skipped and the final decode returns null.
			BitmapFactory.decodeFile(localPath, options);

			options.inSampleSize = 1;
				
			// Each halving doubles the sample size. With a limit of 128, a 1000x800 image
			// halves three times (to 125x100), so the sample size becomes 8.
			while(options.outWidth > limitSize || options.outHeight > limitSize){
				options.outWidth = options.outWidth/2;
				options.outHeight = options.outHeight/2;
				options.inSampleSize *= 2 ;
			}
			
			// RGB_565 uses two bytes per pixel, half of ARGB_8888, at the cost of alpha.
			options.inPreferredConfig	= Bitmap.Config.RGB_565;
			options.inPurgeable 		= true;
			options.inInputShareable 	= true;
			options.inJustDecodeBounds = false;
			
			bm = BitmapFactory.decodeFile(localPath, options);
		}catch(Exception ofme){
			ofme.printStackTrace();
		}
		return bm;
	}
	
	protected void finalize() throws Throwable {
		freeCache();
		super.finalize();
	}
	
	/**
	 * Empty paths and null bitmaps are ignored, so the cache never holds them.
	 */
	public void put(String path, Bitmap bmp) {
		if (!TextUtils.isEmpty(path) && bmp != null) {
			mLruCache.put(path, bmp);
		}
	}

	public Bitmap get(String path) {
		if (!TextUtils.isEmpty(path)) {
			return mLruCache.get(path);
		}
		return null;
	}
	
	/**
	 * Must be called on the main thread, since it may set the view or call the callback directly.
	 */
	public void displayBmp(final ImageView iv, final String topath,final String thumbnailPath,
			final ImageCallback callback) {
    	String path = "";
    	boolean isUseLocal = true;
		if (TextUtils.isEmpty(topath) && TextUtils.isEmpty(thumbnailPath)){
			LogUtil.e(TAG, "no paths pass in");
			return;
		}
		
		// topath wins when its file exists and goes to the display pool; otherwise an existing
		// thumbnailPath goes to the resizer pool. When neither file exists, the view is left
		// untouched.
		if(!TextUtils.isEmpty(topath) && new File(topath).exists()){
			path = topath;
		}else if(!TextUtils.isEmpty(thumbnailPath) && new File(thumbnailPath).exists()){
			path = thumbnailPath;
			isUseLocal = false;
		}else{
			return ;
		}
		
		// Recorded before the cache check, so even a cache hit makes any older load still in
		// flight for this view discard its result.
		synchronized (latestPaths) {
			latestPaths.put(iv, path);
		}
		
		// 检测缓存
		if (mLruCache.get(path) != null) {
			// A hit is delivered synchronously on the caller's thread, with no Handler post.
			Bitmap bmp = mLruCache.get(path);
			if (callback != null) {
				// On a cache hit the callback receives the loaded path as its extra parameter.
				callback.imageLoad(iv, bmp, path);
			} else {
				iv.setImageBitmap(bmp);
			}
			LogUtil.d(TAG, "hit cache " + thumbnailPath);
			return;
		}

		// Clears the previous image so the view does not show a stale bitmap while the new one
		// loads.
		iv.setImageBitmap(null);
		
		// A view already waiting on the same path, compared ignoring case, is not queued a second
		// time.
		if (inTheadCache(path,iv)) {
			return;
		}

		synchronized (theadsCache) {
			theadsCache.put(iv, path);
		}
		
		if(isUseLocal){
			displayExecutor
					.execute(new DisplayBmpRunnable(iv, path, callback));
		}else{
			resizerExecutor
			.execute(new ResizerBmpRunnable(iv, path, callback));
		}
	}
	
	/**
	 * shutdown lets queued tasks run but refuses new ones; evictAll removes every cached bitmap.
	 */
	public void freeCache() {
		if (displayExecutor != null) {
			displayExecutor.shutdown();
		}
		if(resizerExecutor != null){
			resizerExecutor.shutdown();
		}
		if (mLruCache != null) {
			mLruCache.evictAll();
		}
		if (theadsCache != null) {
			synchronized (theadsCache) {
				theadsCache.clear();
			}
		}
	}
	
	/**
	 * 检查队列中是否该路径的图片也在加载中
	 * @param path
	 * @param iv
	 * @return
	 */
	private boolean inTheadCache(String path, ImageView iv) {
		synchronized (theadsCache) {
			String temp = theadsCache.get(iv);
			// A view with no pending entry gives null, and equalsIgnoreCase(null) is false.
			if (path.equalsIgnoreCase(temp)) {
				return true;
			}
		}
		return false;
	}
	

	private boolean isLatest(ImageView iv, String path) {
		synchronized (latestPaths) {
			// Compares case-sensitively with equals, unlike the ignore-case checks on theadsCache.
			return path.equals(latestPaths.get(iv));
		}
	}

	public class DisplayBmpRunnable implements Runnable {
		protected ImageView iv;
		protected ImageCallback callback;
		protected String path ;
		
		public DisplayBmpRunnable(ImageView iv, String path,
				ImageCallback callback) {
			this.iv = iv;
			this.callback = callback;
			this.path = path;
		}
		
		/**
		 * Another task may have cached this path after it was queued, so the cache is checked
		 * again before decoding.
		 */
		public boolean loadFromCache(){
			if (mLruCache.get(path) != null) {
				final Bitmap bmp  = mLruCache.get(path);
				myHandler.post(new Runnable() {
					public void run() {
						if (!isLatest(iv, DisplayBmpRunnable.this.path)) {
							return;
						}
						if (callback != null) {
							callback.imageLoad(iv, bmp, DisplayBmpRunnable.this.path);
						} else {
							iv.setImageBitmap(bmp);
						}
					}
				});
				LogUtil.d(TAG, "hit cache");
				return true;
			}
			return false;
		};
		
		public void run() {
			// Stops when the view's pending path was replaced or cleared after this task was
			// queued.
			if (!canContinue()) {
				return;
			}
			
			if(loadFromCache()){
				return;
			}
			
			loadFromFile();
		}
		
		/**
		 * 检查当前线程是否也在等待处理该路径的图片
		 * @return
		 */
		private boolean canContinue() {
			synchronized (theadsCache) {
				String temp = theadsCache.get(iv);
				if (path.equalsIgnoreCase(temp)) {
					// Removing the entry lets a later request for the same view and path be queued
					// again.
					theadsCache.remove(iv);
					return true;
				}
			}
			return false;
		}
		
		protected void loadFromFile(){
			Bitmap thumb;
			// Uses the 128 limit, so even a full-size path yields a thumbnail no larger than 128
			// on either side.
			thumb = loadLimitSizeImageFromLocal(path,BitmapCache.BITMAP_CACHE_THUMB_WIDTH);	
			if (thumb == null) {
				LogUtil.e(TAG, "-------thumb------" + thumb);
				return;
			}
			
			//加载缩略图来展示更快一些，放入LruCache
			put(path, thumb);
			
			// Posting to the main looper is required because views may only be touched on the UI
			// thread.
			myHandler.post(new Runnable() {
				public void run() {
					if (!isLatest(iv, DisplayBmpRunnable.this.path)) {
						return;
					}
					if (callback != null) {
						callback.imageLoad(iv, thumb, DisplayBmpRunnable.this.path);
					} else {
						iv.setImageBitmap(thumb);
					}
				}
			});
		}
	}
	
	/**
	 *从本地resizer图片工作线程
	 *当图片尺寸过大时，对其进行resize后，放入LruCache中
	 */
	public class ResizerBmpRunnable extends DisplayBmpRunnable{

		/**
		 * Shares the queue and cache checks of run() and replaces only how the file is decoded.
		 */
		public ResizerBmpRunnable(ImageView iv, String path,
				ImageCallback callback) {
			super(iv, path, callback);
		}
		
		/**
		 * Decodes with revitionImageSize, whose sample size is at least 2 even for images already
		 * under 128.
		 */
		protected void loadFromFile(){
			Bitmap bmp = null ;
			Bitmap thumb = null ;
			
			try {
				// An IOException, such as a file removed after the existence check, leaves bmp
				// null and ends the task below.
				bmp = revitionImageSize(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			thumb = bmp ;
			if (thumb == null) {
				LogUtil.e(TAG, "-------thumb------" + thumb);
				return;
			}
			
			put(path, thumb);
			
			final Bitmap thumbBmp  = thumb;
			// The isLatest check drops the result if the view was given another path while this
			// decode ran.
			myHandler.post(new Runnable() {
				public void run() {
					if (!isLatest(iv, ResizerBmpRunnable.this.path)) {
						return;
					}
					if (callback != null) {
						callback.imageLoad(iv, thumbBmp, ResizerBmpRunnable.this.path);
					} else {
						iv.setImageBitmap(thumbBmp);
					}
				}
			});
		}
		
	}
}
