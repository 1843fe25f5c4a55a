/*
 * Extracts a zip stream entry by entry into a target folder, checking where each entry would
 * really land first; the caller's stream is wrapped and closed here.
 */
package com.belveria.baselibrary.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具.
 */
public class ZipUtil {

    /**
     * Unpacks a zip stream into targetDir (folders are created). With replace false, files that
     * already exist are kept; with true they are overwritten. Entries that would land outside
     * targetDir are skipped. The stream is closed at the end.
     */
    public static void upZipStream(InputStream in, String targetDir, boolean replace) throws IOException {
        File root = new File(targetDir);
        if (!root.exists()) {
            root.mkdirs();
        }
        // Canonical paths resolve ".." and links, so the check below compares where files really
        // end up.
        String rootPath = root.getCanonicalPath();
        ZipInputStream zis = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                String outPath = out.getCanonicalPath();
                // The separator is appended so that a sibling folder such as /a/app2 does not
                // count as inside root /a/app; an entry named "../x" resolves outside the root and
                // is skipped.
                if (!outPath.equals(rootPath) && !outPath.startsWith(
                        rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
                    LogUtil.e("ZipUtil", "skip entry " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // With replace false an existing file is skipped and its bytes are left unread;
                // getNextEntry moves past them.
                if (out.exists() && !replace) {
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one file.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                }
            }
        } finally {
            zis.close();
        }
    }
}
