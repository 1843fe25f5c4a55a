package com.dalnero.nbiot.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 文件分享: content:// Uri of an app file through the app's FileProvider
 * (authority "<package>.fileprovider", paths in res/xml/file_paths.xml).
 */
public class FileShareUtils {

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
