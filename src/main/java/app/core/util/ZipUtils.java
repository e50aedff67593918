/*
 * Extracts every file entry of a zip archive into a destination directory, creating that directory
 * and any parent folders an entry needs. Directory entries, names containing "../", and files
 * already present with the entry's size are skipped.
 */
package app.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	public static void closeQuietly(ZipFile file) {
		if(file != null) {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 解压文件；
	 */
	public static boolean unzip(File srcZipFile, File dstDir) {
		
		boolean result = false;
		final String dstDirPath = dstDir.getAbsolutePath();
		final String srcZipFilePath = srcZipFile.getAbsolutePath();

		FileUtils.ensureDirectory(new File(dstDirPath));

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(srcZipFilePath);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Prevents an entry name from climbing out of dstDir through a parent reference.
				if(entry.getName().contains("../")){
					continue;
				}
				if(entry.isDirectory()){
					continue;
				}
				File entryFile = new File(dstDirPath, entry.getName());
				// Only the length is compared, so an existing file of equal size is kept even if
				// its content differs; when getSize returns -1 for an unknown size this check
				// never matches.
				if(entryFile.exists() && entryFile.length() == entry.getSize()){
					continue;
				}
				if (!entryFile.getParentFile().exists()) {
					Logger.debug("file path = " + entryFile.getAbsolutePath() + ", parent path = " + entryFile.getParentFile().getAbsolutePath());
					entryFile.getParentFile().mkdirs();
				}
				InputStream is = null;
				try {
					is = zipFile.getInputStream(entry);
					IoUtils.copy(is, entryFile);
				} catch(IOException ex) {
					ex.printStackTrace();
					return false;
				} finally {
					IoUtils.closeQuietly(is);
				}
			}
			// A failed copy of one entry returns false above, so true means every entry was
			// written or skipped.
			result = true;
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			closeQuietly(zipFile);
		}

		return result;
	}
}
