package com.dalnero.nbiot.ui.newDevice;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseFragmentActivity;
import com.dalnero.cube.domain.NBDeviceBean;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.utils.FileShareUtils;
import com.belveria.baselibrary.util.TimeUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;

public class NewNBTrackerMapActivity extends BaseFragmentActivity implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMyLocationButtonClickListener {
    private BleProfileService mService;
    private Context mContext;
    private DeviceModel mainDevice;
    private String imei;
    private String mac;
    private SelfDoubleButtonDialog downloadlocationDialog;
    private boolean isFist = false;
    private boolean hadCamerLevel = false;
    private ArrayList<LocationHistoryBean> locations = new ArrayList<>();
    private NBDeviceBean.TRACEICON traceicon = NBDeviceBean.TRACEICON.ICON_NULL;
    private int locationPerson = -1;
    private ImageView map_nb_locate_2;//在地图上显示位置,显示手机位置
    private SelfNoTitleSingleButtonDialog selfNoLocationDialog;
    private int locatioindex = 0;
    private int mIndex = 0;

    private MyHandler mHandler;
    class Mytask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            refreshStripeDeviceModel();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1003:
                    helpMeDialog();

                    break;
                case 1004:
                    sendHelpEmail();
                    break;
                case 1005:
                    openGooglePlay(mContext);
                    break;
                case 1006:
                    refreshNewHistory();

                    // Message 1006 re-posts itself every 20 seconds, so the history refresh keeps
                    // running until the message is removed from the handler.
                    mHandler.sendEmptyMessageDelayed(1006, 20000);
                    break;
                case 1007:
                    LogUtils.i("MES_START_LIVE", "开始定时");
                    if (!TextUtils.isEmpty(mainDevice.hardware)) {
                        if(mainDevice.hardware.equals("CUBE_GPS_V2")){
                            LogUtils.i("hardware",mainDevice.hardware);
                            // The trace command is sent only for CUBE_GPS_V2 devices outside a
                            // safe place; other non-empty hardware values send nothing.
                            if (mService!=null&&mainDevice.hardware.equals("CUBE_GPS_V2")&&!mainDevice.isInSafePlace) {
                                mService.setNBTraceCUbeV2Command(mainDevice.mac, mainDevice.imei, (byte) 0x01, 5);
                            }
                        }

                    } else {
                        // This branch runs only when hardware is empty and, unlike the CUBE_GPS_V2
                        // branch, does not check mService for null.
                        mService.setNBTraceCommand(mainDevice.mac, mainDevice.imei, (byte) 0x01, 5);
                    }

                    break;
                case 1009:
                    if (mService.getNBConnectState(mac))
                        mService.getNBDeviceStatusCommand(mac);
                    // Message 1009 re-posts itself every 10 seconds whether or not the device is
                    // connected; the status command is only sent while connected.
                    mHandler.sendEmptyMessageDelayed(1009, 10000);

                    break;
                case 1002:
                    refreshStripeDeviceModel();
                    LogUtils.i("NewNBTrackerMapActivity", "handleMessage");

                    if(mService!=null) {
                        traceicon = mService.getNBTraceIcon(mainDevice.mac);
                    }
                    // A null icon stops the 1002 polling loop, because no further message is
                    // posted.
                    if (traceicon != null) {
                        if (traceicon == NBDeviceBean.TRACEICON.ICON_ENTERING || traceicon == NBDeviceBean.TRACEICON.ICON_ENTERED ||
                                traceicon == NBDeviceBean.TRACEICON.ICON_EXITING) {
                            // While the icon shows entering, entered or exiting, the poll runs
                            // every second; otherwise it slows to every three seconds.
                            mHandler.sendEmptyMessageDelayed(1002, 1000);
                        } else {
                            mHandler.sendEmptyMessageDelayed(1002, 3000);
                        }
                    }
                    break;

            }
        }

    }



    private int calculateSpeedMph(String speed) {
        if (TextUtils.isEmpty(speed)) {
            return 0;
        }   // 处理速度换算（公里/小时转英里/小时）
        float speedkmh = 0;
        try {
            speedkmh = Float.parseFloat(speed);
        } catch (NumberFormatException e) {
            return 0;
        }
        // Input is treated as km/h; for example 100 km/h gives 62.137 mph, which the cast
        // truncates to 62.
        float speedMph = speedkmh * 0.6213712f;
        // The cast drops the fraction toward zero rather than rounding, so 1.6 km/h becomes 0 mph.
        return (int) speedMph;
    }

    /**
     * 安全处理字符串中的特殊字符（引号、换行符）
     */
    private String safeStringValue(String value) {
        if (TextUtils.isEmpty(value)) return "";

        // 处理引号和换行符
        return value.replace("\"", "\"\"")   // 转义双引号
                .replace("\n", " ")  // 替换换行符
                .replace("\r", " "); // 替换回车符
    }


    //分享
    private void shareCsvFile(File file, String title) {
        try {
            // 1. 使用 FileProvider 生成安全的 URI
            Uri fileUri = FileShareUtils.getUriForFile(mContext,file);
            // A null Uri throws here and is caught below, so sharing is abandoned silently.
            LogUtils.i("fileUri",fileUri.toString());
            // 2. 创建分享 Intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/csv");

            // 3. 添加文件 URI 和元数据
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Location Data Export");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Exported location data from " + title);

            // 4. 授予临时权限
            List<ResolveInfo> resInfoList = mContext.getPackageManager()
                    .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Each app that can handle the share intent is granted read access to the Uri
            // directly, in addition to the flag on the intent.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // 5. 启动分享窗口
            startActivity(Intent.createChooser(shareIntent, "Share Location Data"));
        } catch (Exception e) {
            runOnUiThread(() -> {
                         });
        }
    }

    private boolean checkAndroid16Permissions() {
        return mContext.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAndroid16Permissions() {
        ActivityCompat.requestPermissions((Activity) mContext,
                new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, 2609);
    }

    /**
     * 使用 MediaStore 创建文件
     */
    private File createFileUsingMediaStore(String fileName) throws IOException {
        ContentResolver resolver = mContext.getContentResolver();

        // 创建 ContentValues
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");

        // 指定目录路径
        String folderName = Environment.DIRECTORY_DOCUMENTS + "/LocationInfo/";
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);

        // 获取 URI
        Uri uri = resolver.insert(MediaStore.Files.getContentUri("external_primary"), values);
        // A null Uri means MediaStore refused the insert, so nothing was written and the caller
        // gets an IOException.
        if (uri == null) {
            throw new IOException("Failed to create file via MediaStore");
        }

        // 写入内容
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("Failed to open output stream");
            }
            writeCsvToStream(out, locations);
        }

        // 转换为 File 对象
        return uriToFile(uri);
    }

    /**
     * 写入 CSV 内容到指定的输出流
     */
    private void writeCsvToStream(OutputStream outputStream, List<LocationHistoryBean> locations) throws IOException {
        // An empty list throws before anything is written, so the caller's stream stays empty
        // rather than holding only a header.
        if (locations.isEmpty()) {
            throw new IllegalArgumentException("Empty locations list");
        }

        BufferedWriter writer = null;
        CSVPrinter csvPrinter = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            // The byte order mark is written first so spreadsheet programs read the file as UTF-8;
            // it must come before the printer writes the header.
            writer.write('\ufeff');

            // QuoteMode.ALL wraps every field in quotes and the backslash is the escape character,
            // so quotes doubled by sanitizeAddress end up written with this escape as well.
            CSVFormat csvFormat = CSVFormat.DEFAULT
                    .withHeader("Timestamp", "Latitude", "Longitude", "Speed(mph)", "Address")
                    .withQuoteMode(QuoteMode.ALL)
                    .withEscape('\\')
                    .withRecordSeparator("\r\n");

            csvPrinter = new CSVPrinter(writer, csvFormat);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            for (LocationHistoryBean location : locations) {
                String timestamp = formatTimestamp(location.getTimestamp(), sdf);
                // The value is turned into a string and parsed back; a value that cannot be parsed
                // becomes 0.
                double latitude = parseCoordinate(location.getLat()+"");
                double longitude = parseCoordinate(location.getLng()+"");
                double speed = convertSpeedToMph(location.getSpeed());
                String address = sanitizeAddress(location.getAddress());

                csvPrinter.printRecord(timestamp, latitude, longitude, speed, address);
            }

            csvPrinter.flush();
        }catch (Exception e){
            throw new IOException("Failed to write CSV data", e);

        }
        finally {
            // The printer is closed before the writer; closing the printer flushes and closes the
            // writer it wraps, and the second close is then ignored.
            closeQuietly(csvPrinter);
            closeQuietly(writer);
        }
    }
    private String formatTimestamp(String timestamp, SimpleDateFormat sdf) {
        // An empty timestamp is written as N/A instead of being left blank.
        if (TextUtils.isEmpty(timestamp)) return "N/A";
        try {
            // Only the pattern of sdf is passed, so the conversion uses that layout; if it fails
            // the raw timestamp is written unchanged.
            return TimeUtil.UTCChangeToLocal(timestamp,sdf.toPattern());
        } catch (Exception e) {
            return timestamp;
        }
    }

    private double parseCoordinate(String coordinate) {
        if (TextUtils.isEmpty(coordinate)) return 0;
        try {
            return Double.parseDouble(coordinate);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double convertSpeedToMph(String speed) {
        if (TextUtils.isEmpty(speed)) return 0;
        try {
            // The value is multiplied by the km/h-to-mph factor, so the input is in km/h despite
            // the variable name; for example 50 becomes 31.07 mph.
            double speedMetersPerSecond = Double.parseDouble(speed);
            // 1 km/h = 0.621371 mph
            return speedMetersPerSecond * 0.621371;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String sanitizeAddress(String address) {
        // Both carriage returns and newlines become spaces so an address never splits a CSV
        // record.
        if (TextUtils.isEmpty(address)) return "";
        // 替换特殊字符并去除首尾空格
        return address.replace("\"", "\"\"")
                .replace("\r", " ")
                .replace("\n", " ")
                .trim();
    }

    /**
     * 通用错误处理
     */
    private void handleWriteError(IOException e, File file) {
        // 删除不完整的文件
        if (file != null && file.exists()) {
            file.delete();
        }

        runOnUiThread(() -> {

                });
    }


    /**
     * 将 Uri 转换为 File（支持文件、内容和 MediaStore URI）
     *
     * @param uri 需要转换的 Uri
     * @return 对应的 File 对象，若无法转换返回 null
     */
    private File uriToFile(Uri uri) {
        if (uri == null) return null;

        // 处理标准文件 URI
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }

        // 处理内容 URI
        else if ("content".equals(uri.getScheme())) {
            return handleContentUri(uri);
        }

        // 无法处理的其他类型 URI
        return null;
    }

    /**
     * 处理 content:// 类型的 URI
     */
    private File handleContentUri(Uri uri) {
        // 处理 MediaStore URI
        if (isMediaStoreUri(uri)) {
            return handleMediaStoreUri(uri);
        }

        // 处理 FileProvider URI
        else if (isFileProviderUri(uri)) {
            return handleFileProviderUri(uri);
        }

        // 其他 URI 复制到临时文件
        return copyContentUriToTempFile(uri);
    }

    /**
     * 检查是否为 MediaStore URI
     */
    private boolean isMediaStoreUri(Uri uri) {
        // Any authority starting with "media" is taken as MediaStore and resolved through the DATA
        // column.
        return uri.getAuthority() != null && uri.getAuthority().startsWith("media");
    }

    /**
     * 处理 MediaStore URI
     */
    private File handleMediaStoreUri(Uri uri) {
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        // The path comes from the DATA column; a missing row, an empty path or any query error all
        // give null.
        try (Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                String filePath = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(filePath)) {
                    return new File(filePath);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 检查是否为 FileProvider URI
     */
    private boolean isFileProviderUri(Uri uri) {
        // An authority that starts with the package name is taken as this app's FileProvider.
        return uri.getAuthority() != null && uri.getAuthority().startsWith(mContext.getPackageName());
    }

    /**
     * 处理 FileProvider URI
     */
    private File handleFileProviderUri(Uri uri) {
        // 尝试从路径段解析文件
        try {
            List<String> pathSegments = uri.getPathSegments();
            // Each path segment is looked up on its own under the files, external files and cache
            // directories, and the first file that exists is returned; nested paths are not
            // rebuilt.
            for (String segment : pathSegments) {
                // 尝试在应用文件目录中查找
                File file = new File(mContext.getFilesDir(), segment);
                if (file.exists()) return file;

                // 尝试在外部存储目录中查找
                file = new File(mContext.getExternalFilesDir(null), segment);
                if (file.exists()) return file;

                // 尝试在缓存目录中查找
                file = new File(mContext.getCacheDir(), segment);
                if (file.exists()) return file;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 从 ContentResolver 复制到临时文件
     */
    private File copyContentUriToTempFile(Uri uri) {
        File tempFile = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // 创建临时文件
            tempFile = File.createTempFile("temp_", ".tmp", mContext.getCacheDir());

            // 打开输入流
            inputStream = mContext.getContentResolver().openInputStream(uri);

            // 创建输出流
            outputStream = new FileOutputStream(tempFile);

            // 复制数据
            byte[] buffer = new byte[4096];
            int length;
            // The copy continues until read returns -1, which marks the end of the stream.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            return tempFile;
        } catch (Exception e) {
            // 删除部分创建的文件
            if (tempFile != null && tempFile.exists()) {
                // On failure the partly written temporary file is removed and null is returned.
                tempFile.delete();
            }
        } finally {
            // 关闭流
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return null;
    }

    /**
     * 静默关闭流
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }

    private void showDownlodLoction() {

        // Any earlier dialog is dismissed first, so only one download dialog is ever attached to
        // the field.
        if (downloadlocationDialog != null) {
            downloadlocationDialog.dismiss();
            downloadlocationDialog = null;
        }
        downloadlocationDialog = new SelfDoubleButtonDialog(mContext);
        downloadlocationDialog.setTitle(R.string.download_loaction_data_title);
        downloadlocationDialog.setMessage(R.string.download_loaction_data_conten);
        downloadlocationDialog.setYesOnclickListener(R.string.ok, new SelfDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // The CSV is written before the dialog closes, on the thread that handles the
                // click.
                writeCsv();
                downloadlocationDialog.dismiss();

            }

        });
        downloadlocationDialog.setNoOnclickListener(R.string.cancel, new SelfDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                downloadlocationDialog.dismiss();

            }
        });
        downloadlocationDialog.show();
    }

    private void showwingLocation() {
        // An earlier dialog is replaced only while it is showing; a hidden one is simply
        // overwritten.
        if (selfNoLocationDialog != null && selfNoLocationDialog.isShowing()) {
            selfNoLocationDialog.dismiss();
            selfNoLocationDialog = null;
        }
        selfNoLocationDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoLocationDialog.setMessage(R.string.showing_phones_location);
        selfNoLocationDialog.setYesOnclickListener(new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoLocationDialog.dismiss();
            }
        });
        selfNoLocationDialog.show();
    }

    private void setLocationPersonImg() {
        // Each mode sets its own icon and index and clears hadCamerLevel, so the camera zoom is
        // applied again for the new mode; values outside 0 to 2 change nothing.
        switch (locationPerson) {
            case 0:
                map_nb_locate_2.setImageResource(R.drawable.subtract_selector);
                isFist = true;
                locatioindex=0;
                hadCamerLevel=false;
                break;
            case 1:
                map_nb_locate_2.setImageResource(R.drawable.locate_selector);
                isFist = false;
                locatioindex=1;
                hadCamerLevel=false;
                break;
            case 2:

                map_nb_locate_2.setImageResource(R.drawable.location_person_selector);
                isFist = true;
                locatioindex=2;
                hadCamerLevel=false;

                break;

        }
    }


    private void setUpMapIfNeeded() {

    }



    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    //滚动时将目标项对齐到顶部的平滑滚动器
    public class TopSmoothScroller extends LinearSmoothScroller {

        TopSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }
    }

    LinearLayoutManager mLinearLayoutManager;
    class RecyclerViewListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LogUtils.i("NewNBTrackerMapActivity","newState"+newState);
            // move is cleared before scrolling so the smoothScrollBy below, which ends in another
            // idle state, does not trigger this block again.
            if(move&&newState== RecyclerView.SCROLL_STATE_IDLE){
                move=false;
                // The index was off-screen when the scroll began, so the first pass only brings it
                // into view; once idle, n is its offset among the visible children, e.g. mIndex 12
                // with first visible 9 gives child 3, and scrolling by that child's top aligns it
                // to the top.
                int n=mIndex- mLinearLayoutManager.findFirstVisibleItemPosition();
                // n is negative when the target sits above the first visible row, or at least the
                // child count when it is still below the last one; in either case no second scroll
                // happens.
                if (0 <= n && n < recyclerView.getChildCount()) {
                    int top = recyclerView.getChildAt(n).getTop();
                    recyclerView.smoothScrollBy(0, top);
                }
            }
        }
    }

    boolean move = false;



}
