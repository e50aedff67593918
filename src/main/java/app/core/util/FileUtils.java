/*
 * File-system helpers for making directories, deleting files or trees, and reading or writing
 * whole text files. Most failures are either swallowed into a null or false result or rethrown
 * unchecked through sneakyThrow.
 */
package app.core.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public final class FileUtils {
	
	/**
	 * 确保文件夹存在；如果存在与该路径名相同的文件，则删除该文件再创建路径；
	 */
	public static void ensureDirectory(File dir) {
		if(dir.exists()) {
			if(dir.isFile()) {
				// A plain file sitting at the directory's path is removed so that mkdirs can
				// create the directory in its place.
				dir.delete();
				dir.mkdirs();
			}
		}
		else {
			dir.mkdirs();
		}
	}
	
	/**
	 * 确保父级文件夹的存在；
	 */
	public static void ensureParentDirectory(File file) {
		if(file == null) {
			return;
		}
		File parent = file.getParentFile();
		if(parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
	
	/**
	 * 递归删除文件夹中的文件；
	 * @param deleteParent 是否删除当前路径名文件；
	 */
	public static void deleteDirectory(File file, boolean deleteParent) {
		if(file != null && file.isDirectory()) {
			File[] files = file.listFiles();
			if(files != null && files.length > 0) {
				for(File subFile : files) {
					if(subFile.isDirectory()) {
						// The same deleteParent flag is passed down, so with false the files go
						// but every nested subdirectory stays behind empty; with true the whole
						// tree is removed.
						deleteDirectory(subFile, deleteParent);
					}
					else {
						subFile.delete();
					}
				}
			}
			if(deleteParent) {
				file.delete();
			}
		}
	}
	
	public static boolean deleteFile(File file) {
		if (file == null) {
			return false;
		}

		if (file.exists()) {
			return file.delete();
		}

		return false;
	}
	
	/**
	 * 打开文件输出流；
	 */
	public static FileOutputStream openOutputStream(File file) {
		try {
			// Any existing file is deleted first, so opening always starts from an empty file; a
			// failure in any step is rethrown unchecked.
			deleteFile(file);
			ensureParentDirectory(file);
			file.createNewFile();
			
			return new FileOutputStream(file);
		} catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * 读取文本文件，并返回文件数据；
	 */
	public static String readFileText(String filePath) {
		if(TextUtils.isEmpty(filePath)) {
			return null;
		}
		return readFileText(new File(filePath));
	}
	
	/**
	 * 读取文本文件，并返回文件数据；
	 */
	public static String readFileText(File file) {
		try {
			if(isExistingFile(file)) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					return IoUtils.readStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IoUtils.closeQuietly(in);
					if(in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
		// Reached when the path is not an existing regular file or when reading threw IOException,
		// so null covers both cases.
		return null;
	}
	
	public static boolean isExistingFile(File file) {
		return (file != null && file.exists() && file.isFile());
	}
	
	public static boolean writeFile(File file, String content) {
		try {
			boolean result = false;
			
			FileWriter fw = null;
			try {
				// The parent directory is not created here, so a missing parent makes the
				// constructor throw; that is caught below and the method returns false.
				fw = new FileWriter(file);
				fw.write(content);
				result = true;
				
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return result;
		} catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
		throw (T) ex;
	}
}
