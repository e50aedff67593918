/*
 * Unpacks a digital-human case archive into its resource folder and marks success with a
 * succeed.txt file. loadCase derives the archive path, markSucceed unzips it and writes the
 * marker, and isSucceed checks for that marker later. On failure, loadCase passes the whole
 * resource folder to FileUtils.deleteDirectory.
 */
package com.baidu.ar.content;

import app.core.util.FileUtils;
import app.core.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Function: manage BaseDir of digitalHuman case download/unzip
 * / loadCase 用于加载BaseCase，并返回加载状态
 */
public class DownloadManager {

    public static String caseDirName = "digital_human_case";

    public static volatile DownloadManager instance;

    /**
     * Double-checked locking: because instance is volatile, no thread sees it non-null before it
     * is fully built, and the lock is taken only on first use.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public boolean loadCase(String resourcePath) {

        boolean loadSucceed = false;

        try {
            // For resourcePath "res", caseDir is "res/digital_human_case" and its parent is "res",
            // so the archive is unpacked into the folder that holds it.
            File caseDir = new File(resourcePath + File.separator + caseDirName);
            File caseDirFolder = caseDir.getParentFile();
            loadSucceed = markSucceed(caseDirFolder, caseDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果加载失败，删除BaseCase
        if (!loadSucceed) {
            // Also reached when markSucceed throws, since loadSucceed is still false.
            FileUtils.deleteDirectory(new File(resourcePath), true);
        }

        return loadSucceed;
    }

    public static boolean markSucceed(File baseFile, File baseCaseZip) {

        if (ZipUtils.unzip(baseCaseZip, baseFile)) {

            // A marker left by an earlier load counts as success; an IOException counts as
            // failure.
            File tempFile = new File(baseFile + File.separator + "succeed.txt");
            try {
                return tempFile.createNewFile() || tempFile.isFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isSucceed(File caseBaseDir) {

        boolean finished = false;
        if (caseBaseDir == null) {
            return finished;
        }

        // The marker is looked for in the parent of caseBaseDir, so callers pass a path inside the
        // unpacked folder; a null listing yields false.
        File caseDir = caseBaseDir.getParentFile();
        File[] files = caseDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith("succeed.txt")) {
                    finished = true;
                    break;
                }
            }
        }

        return finished;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE_TYPE {
    }
}
