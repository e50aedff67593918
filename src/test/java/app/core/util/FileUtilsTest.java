/*
 * Checks FileUtils writing, reading and deletion, and ZipUtils.unzip, inside temporary folders.
 * The first test covers turning a file into a folder, writing with and without parent folders,
 * reading text, and both deletion modes. The second unpacks a zip holding a parent-reference
 * entry, a folder entry and a file that already exists at the same size.
 */
package app.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.ar.dumixhuman.dumix.HumanRig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void filesAndFoldersAreMadeReadAndDeleted() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        File plain = new File(dir, "plain");
        FileUtils.writeFile(plain, "x");
        // ensureDirectory replaces an existing plain file with a directory of the same name.
        FileUtils.ensureDirectory(plain);
        assertTrue(plain.isDirectory());

        File nested = new File(dir, "a/b/c.txt");
        // writeFile returns false when the parent folders are missing, whereas openOutputStream
        // creates them.
        assertFalse(FileUtils.writeFile(nested, "no parent"));
        try (FileOutputStream out = FileUtils.openOutputStream(nested)) {
            out.write("文本".getBytes("UTF-8"));
        }
        // Text is read back as UTF-8. A missing file and a directory both read as null.
        assertEquals("文本", FileUtils.readFileText(nested));
        assertNull(FileUtils.readFileText(new File(dir, "missing")));
        assertNull(FileUtils.readFileText(dir));

        // With false, only files go and the folder tree stays. With true, the root itself is
        // removed.
        FileUtils.deleteDirectory(dir, false);
        assertFalse(nested.exists());
        assertTrue(new File(dir, "a/b").isDirectory());
        FileUtils.deleteDirectory(dir, true);
        assertFalse(dir.exists());
    }

    @Test
    public void unzipSkipsParentReferencesFoldersAndFilesOfTheSameSize() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "in.zip");
        // Each entry's content equals its name, as the check on ar/main.json shows.
        HumanRig.zip(zip, "../escape.txt", "ar/", "ar/main.json", "kept.txt");
        File out = new File(dir, "out");
        File kept = new File(out, "kept.txt");
        kept.getParentFile().mkdirs();
        // "KEPT.TXT" has the same 8-byte length as the entry's content "kept.txt", so unzip leaves
        // the existing file untouched.
        FileUtils.writeFile(kept, "KEPT.TXT");
        assertTrue(ZipUtils.unzip(zip, out));
        assertEquals("ar/main.json", FileUtils.readFileText(new File(out, "ar/main.json")));
        assertEquals("KEPT.TXT", FileUtils.readFileText(kept));
        // The "../" entry is not written outside the output folder.
        assertFalse(new File(dir, "escape.txt").exists());
        // A zip that does not exist makes unzip return false.
        assertFalse(ZipUtils.unzip(new File(dir, "missing.zip"), out));
    }
}
