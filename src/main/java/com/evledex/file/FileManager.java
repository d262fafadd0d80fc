/*
 * Static file helpers that log IO failures through log4j and report them as return values rather
 * than exceptions. copy, readFile and writeFile open their own streams, and on error paths close
 * them through the private close overloads, which log instead of throwing. getFileName cuts the
 * name off a URL or path, and deleteDirectory removes a tree depth first.
 */
package com.evledex.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FileManager {

	private static final Logger Log = Logger.getLogger(FileManager.class.getName());

	private static void close(FileInputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
			Log.log(Level.ERROR, e.getMessage(), e);
		}
	}
	
	private static void close(FileOutputStream out) {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			Log.log(Level.ERROR, e.getMessage(), e);
		}
	}

	public static String getFileName(String url) {
		if (url == null) {
			return null;
		}
		// 获取最后一个/之后的文件名
		int p = url.lastIndexOf("/");
		if (p > -1 && p < url.length() - 1) {
			return url.substring(p + 1);
		}
		return null;
	}

	/**
	 * 文件另存为
	 * @param src 源文件
	 * @param dest 目标文件
	 * @return 是否成功
	 */
	public static boolean copy(File src, File dest) {
		if (!src.exists()) {
			return false;
		}
		
		// An existing destination is removed first. If it cannot be deleted, the copy fails
		// without touching the source.
		if (dest.exists() && !dest.delete()) {
			return false;
		}
		
		FileInputStream in = null;
		try {
			in  = new FileInputStream(src);
		} catch (FileNotFoundException e) {
			Log.log(Level.ERROR, e.getMessage(), e);
			return false;
		}
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);
		} catch (FileNotFoundException e) {
			close(in);
			Log.log(Level.ERROR, e.getMessage(), e);
			return false;
		}

		byte[] b = new byte[8192];
		int len = 0;
		try {
			// The loop copies in 8192-byte chunks and stops when read returns -1 at end of stream.
			while ((len = in.read(b)) > 0) {
				out.write(b, 0, len);
			}
		} catch (IOException e) {
			close(in);
			close(out);
			Log.log(Level.ERROR, e.getMessage(), e);
			// A partially written destination is deleted so a failed copy leaves no truncated
			// file.
			if (dest.exists()) {
				dest.delete();
			}
			return false;
		}

		close(in);
		close(out);
		return true;
	}
	
	/**
	 * 读取文件
	 * @param file 文件
	 * @param encode 文件字符编码
	 * @return 文件内容
	 */
	public static String readFile(File file, String encode){
		// An empty string stands for missing arguments, non-files and read errors alike, so
		// callers cannot tell a failure from an empty file.
		if(file == null || encode == null){
			return "";
		}
		if(!file.isFile())
			return "";
		if(!file.exists())
			return "";
		FileInputStream in = null;
		try {
			in  = new FileInputStream(file);
			byte[] b = new byte[(int)file.length()];
			in.read(b);
			// The whole file is decoded at once with the named charset. An unknown name throws
			// UnsupportedEncodingException, an IOException, which ends in an empty result.
			String s = new String(b, encode);
			in.close();
			return s;
		} catch (IOException e) {
			close(in);
			Log.log(Level.ERROR, e.getMessage(), e);
			return "";
		}
	}
	
	/**
	 * 写入文件
	 * @param file 文件
	 * @param encode 文件字符编码
	 * @param s 文件内容
	 * @return 是否成功
	 */
	public static boolean writeFile(File file, String encode, String s){
		if(file == null || encode == null){
			return false;
		}
		FileOutputStream out = null;
		try {
			out  = new FileOutputStream(file);
			// The FileOutputStream is opened before this line, so the file is already created or
			// truncated. An unknown encoding then returns false and leaves the file empty.
			OutputStreamWriter writer = new OutputStreamWriter(out, encode);
			writer.write(s);
			writer.close();
			out.close();
		} catch (IOException e) {
			close(out);
			Log.log(Level.ERROR, e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	/**
	 * A missing directory is logged but reported as success, as if it were already deleted.
	 */
	public static boolean deleteDirectory(File dir) {
		if (!dir.exists()) {
			Log.log(Level.ERROR, "directory not exists: " + dir.getAbsolutePath());
			return true;
		}
		
        if (dir.isDirectory()) {
            // If list fails it returns null. The loop is then skipped and the delete below is
            // tried directly.
            String[] children = dir.list();
            if (children != null) {
	            for (int i=0; i<children.length; i++) {
	                // Each child, file or directory, goes through the same method. The first
	                // failure stops the walk and leaves the remaining children in place.
	                boolean success = deleteDirectory(new File(dir, children[i]));
	                if (!success) {
	                	Log.log(Level.ERROR, "delete file: " + children[i]);
	                    return false;
	                }
	            }
            }
        }

        // The directory is now empty so delete it
        boolean success = dir.delete();
        if (!success) {
        	Log.log(Level.ERROR, "delete directory: " + dir.getAbsolutePath());
        	return false;
        }
        return true;
    }
}
