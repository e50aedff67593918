/*
 * loadCase unzips the file named caseDirName into its own folder and marks success, so a later
 * load keeps the folder. An unreadable zip makes it return false and delete the whole folder.
 */
package com.baidu.ar.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.ar.dumixhuman.dumix.HumanRig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Test
    public void caseZipIsUnpackedBesideItselfAndMarked() throws Exception {
        File dir = Files.createTempDirectory("case").toFile();
        File zip = new File(dir, DownloadManager.caseDirName);
        HumanRig.zip(zip, "ar/main.json");
        // Before the first load there is no success marker.
        assertFalse(DownloadManager.isSucceed(zip));
        assertTrue(DownloadManager.getInstance().loadCase(dir.getPath()));
        assertTrue(new File(dir, "ar/main.json").isFile());
        assertTrue(DownloadManager.isSucceed(zip));
        // A second load finds its marker and keeps the folder.
        assertTrue(DownloadManager.getInstance().loadCase(dir.getPath()));
        assertTrue(new File(dir, "ar/main.json").isFile());
    }

    @Test
    public void brokenZipDeletesTheWholeFolder() throws Exception {
        File dir = Files.createTempDirectory("case").toFile();
        Files.write(new File(dir, DownloadManager.caseDirName).toPath(), "not a zip".getBytes());
        assertFalse(DownloadManager.getInstance().loadCase(dir.getPath()));
        // The folder, zip included, is removed.
        assertFalse(dir.exists());
    }
}
