/*
 * File helpers built around one storage root: the app's external files directory, or external
 * storage when that is unavailable, with a cache folder named jianghu under it. Static methods
 * resolve paths, hash URLs into file names, read streams and delete trees. Instance methods
 * create, read and write files, and images are saved under the cache folder's image subfolder.
 * Text uses UTF-8. Read and write failures are logged and reported as null or false, while
 * saveFile passes IOException to the caller.
 */
package com.wellalin.lezhi.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * SD卡文件工具。缓存根目录为 getSDROOT() + "jianghu/"，退出登录时删除整个"jianghu"目录。
 */
public class FileHelper {
	private static final String TAG = "FileHelper";

	private static final String CACHE_DIR = "jianghu";

	/**
	 * 存储根目录（应用的外部文件目录，没有时用外部存储目录），以"/"结尾
	 */
	public static String getSDROOT() {
		File root = null;
		Context ctx = LezhiApplication.getContext();
		if (ctx != null) {
			root = ctx.getExternalFilesDir(null);
		}
		// getExternalFilesDir returns null when storage is unavailable, so the public external
		// storage directory is used instead.
		if (root == null) {
			root = Environment.getExternalStorageDirectory();
		}
		return root.getAbsolutePath() + "/";
	}

	/**
	 * 缓存根目录，以"/"结尾
	 */
	public static String getSDPATH() {
		return getSDROOT() + CACHE_DIR + "/";
	}

	/**
	 * 由url得到固定的文件名（md5，不带扩展名）
	 */
	public static String getSavedFileName(String url) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// String.valueOf turns a null url into "null", so null gets a fixed name instead of
			// throwing. The 16-byte MD5 becomes 32 lowercase hex characters.
			byte[] digest = md.digest(String.valueOf(url).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "getSavedFileName", e);
			// If hashing fails, the string's hash code is used instead; it can be negative and is
			// shorter.
			return String.valueOf(String.valueOf(url).hashCode());
		}
	}

	/**
	 * 删除存储根目录下的目录dir（连同其内容）
	 */
	public static boolean deletDir(String dir) {
		// dir is relative to the storage root, not the cache folder; passing "jianghu" removes the
		// whole cache.
		return deleteFile(new File(getSDROOT() + dir));
	}

	/**
	 * 清除缓存目录下的全部内容
	 */
	public static void cleanCache() {
		File cache = new File(getSDPATH());
		// listFiles gives null when the folder is missing, so an absent cache is left alone. The
		// cache folder itself is kept.
		File[] files = cache.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
	}

	private static boolean deleteFile(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteFile(child);
				}
			}
		}
		// Children are deleted first because File.delete fails on a non-empty directory. A file
		// that is already gone counts as success, and a failed child shows up only as the parent's
		// delete failing.
		return !f.exists() || f.delete();
	}

	public boolean fileIsExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 在缓存目录下创建目录
	 */
	public File creatSDDir(String dirName) {
		File dir = new File(getSDPATH() + dirName);
		// mkdirs also creates any missing parents, including the cache root.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 创建文件（完整路径），父目录不存在时一起创建
	 */
	public File creatSDFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// createNewFile leaves an existing file untouched.
		file.createNewFile();
		return file;
	}

	/**
	 * 读取文件内容（UTF-8），文件不存在或读取失败时返回null
	 */
	public String readFromFile(String fullPath) {
		File file = new File(fullPath);
		// Returns null for a missing path or a directory.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readStream(in);
		} catch (IOException e) {
			Log.e(TAG, "readFromFile", e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * 把流读完，按UTF-8返回文本（不关闭流）
	 */
	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// read returns -1 only at end of stream, so the loop stops there; a 0-byte read just loops
		// again.
		while ((len = in.read(buf)) > -1) {
			bos.write(buf, 0, len);
		}
		return bos.toString("UTF-8");
	}

	/**
	 * 把text写入 dir + name（name可以含子目录），父目录自动创建
	 */
	public boolean writeToFile(String dir, String name, String text) {
		OutputStream out = null;
		try {
			File file = new File(dir + name);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// FileOutputStream truncates an existing file, so the text replaces any old content.
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "writeToFile", e);
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * 保存图片到 getSDPATH() + "image/" + dirPrefix + name
	 */
	public File saveFile(InputStream in, String dirPrefix, String name) throws IOException {
		return saveFile(in, getSDPATH(), "image/" + dirPrefix, name);
	}

	/**
	 * 保存到 root + dir + name
	 */
	public File saveFile(InputStream in, String root, String dir, String name) throws IOException {
		File file = new File(root + dir + name);
		// Creates the folder chain first. The finally block closes both streams, including the
		// input stream passed in by the caller.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > -1) {
				out.write(buf, 0, len);
			}
		} finally {
			close(out);
			close(in);
		}
		return file;
	}

	/**
	 * Close errors are logged and swallowed so they never replace the method's own result.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
		}
	}
}
