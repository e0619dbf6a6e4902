/*
 * Walks external storage from its root on a background executor and reports every file whose
 * extension is in the subclass's fileTypes() list. scan() hands a ScanRunnable to AsyncTask, which
 * runs the recursive listFiles on the root and then calls scanFinished, so every listener callback
 * arrives on that background thread. Folders holding a .nomedia file and entries whose names start
 * with a dot are not entered or reported. The listener is read at each callback, so set it before
 * calling scan().
 */
package com.altarel.rpplayer.library.scan;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public abstract class ScanEngine {

    private static final String TAG = "ScanEngine";
    private static final File ROOT = Environment.getExternalStorageDirectory();

    private ScanListener mScanListener;

    public void setScanListener(ScanListener listener) {
        mScanListener = listener;
    }


    /**
     * 开始扫描视频或音频文件.
     * <p/>
     * 从根目录出发, 递归查询每个文件夹里的文件, 过滤符合 {@link #fileTypes()} 文件类型.
     * <p/>
     * 已完成的 文件及文件夹路径 通过 {@link ScanListener} 接口提交.
     */
    public void scan() {
        AsyncTask.execute(new ScanRunnable());
    }


    /**
     * Depth-first walk. logPath fires for every entry visited, so a subfolder is logged twice:
     * once in its parent's loop and once when the recursion enters it.
     */
    private void listFiles(File file) {
        if (file.isDirectory()) {
            if (mScanListener != null) mScanListener.logPath(file.getPath());

            /* 如果文件夹内包含.nomedia文件, 跳过此文件夹 */
            if (hasNoMedia(file)) return;

            File[] subFiles = file.listFiles();
            // listFiles() returns null for a folder that can't be read, and such a folder is
            // skipped silently.
            if (subFiles == null) return;

            for (File tmp : subFiles) {
                if (mScanListener != null) mScanListener.logPath(tmp.getPath());

                String fileName = tmp.getName();
                if (tmp.isDirectory()) {
                    /** 如果文件是目录, 并且不以 "." 开头, 则递归 **/
                    if (!fileName.startsWith(".")) {
                        listFiles(tmp);
                    }
                } else {
                    if (!fileName.startsWith(".") && fileName.contains(".")) {
                        // The extension keeps its dot, so "Movie.RMVB" yields ".RMVB", which
                        // matches ".rmvb" because the comparison ignores case.
                        String type = fileName.substring(fileName.lastIndexOf("."));
                        if (containsTypes(type)) {
                            if (mScanListener != null) mScanListener.scanned(tmp.getPath());
                        }
                    }
                }
            }
        } else {
            if (mScanListener != null) mScanListener.logPath(file.getPath());

            String fileName = file.getName();
            String type = null;
            // Only reached when the starting file is not a folder. A name with no dot leaves type
            // null and is never reported.
            if (fileName.lastIndexOf(".") > -1) {
                type = fileName.substring(fileName.lastIndexOf("."));
            }
            if (type != null) {
                if (containsTypes(type)) {
                    if (mScanListener != null) mScanListener.scanned(file.getPath());
                }
            }
        }
    }


    private boolean hasNoMedia(File file) {
        if (file.isDirectory()) {
            File nomedia = new File(file.getAbsolutePath(), ".nomedia");
            if (nomedia.exists()) return true;
        }
        return false;
    }


    /**
     * Compares case-insensitively against a fresh fileTypes() array on each call, so entries must
     * include the leading dot.
     */
    private boolean containsTypes(String type) {
        String[] types = fileTypes();
        for (String tmp : types) {
            if (tmp.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }


    public abstract String[] fileTypes();


    private class ScanRunnable implements Runnable {

        @Override
        public void run() {
            listFiles(ROOT);
            if (mScanListener != null) mScanListener.scanFinished();
        }
    }


    public interface ScanListener {
        void scanned(String path);

        void scanFinished();

        void logPath(String path);
    }

}
