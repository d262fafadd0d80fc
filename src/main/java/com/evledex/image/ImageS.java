/*
 * Reads image dimensions and resizes images through im4java, which runs ImageMagick. covertSize
 * only does arithmetic, working out a target box from one or both requested sides. resize reads
 * the source format with Info, runs convert with resize, sharpen and an optional quality, and then
 * handles a GIF source saved under a non-.gif name. Every failure is logged and reported as null
 * or false rather than thrown.
 */
package com.evledex.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.core.Info;
import org.im4java.core.InfoException;

public class ImageS {
	private final Logger Log = Logger.getLogger("richinfolib");
	/**
	 * 获图片取大小
	 * @param path
	 * @return 图片大小，失败返回null
	 */
	public ImageSize getSize(String path){
		try {
			Info info = new Info(path,true);
			int width = info.getImageWidth();
			int height = info.getImageHeight();
			// A zero or negative dimension is treated as a failed read and gives null.
			if(width<1||height<1)
				return null;
			ImageSize imageSize = new ImageSize();
			imageSize.setWidth(width);
			imageSize.setHeight(height);
			return imageSize;
		} catch (InfoException e) {
			Log.log(Level.ERROR, e.getMessage(), e);
			Log.log(Level.ERROR, path + " getSize error");
			return null;
		}
	}
	
	/**
	 * 图片大小转换
	 * @param srcWidth
	 * @param srcHeight
	 * @param destWidth
	 * @param destHeight
	 * @return
	 */
	public ImageSize covertSize(int srcWidth,int srcHeight,int destWidth,int destHeight){
		// A zero side means derive it from the source aspect ratio. Both zero, or any negative
		// value, gives null.
		if(destWidth == 0 && destHeight == 0){
			return null;
		}else if(destWidth > 0 && destHeight >0){
			ImageSize imageSize = new ImageSize();
			imageSize.setWidth(destWidth);
			imageSize.setHeight(destHeight);
			return imageSize;
		}else if(destWidth > 0 && destHeight == 0){
			int width = destWidth;
			double scale = (double)destWidth / srcWidth;
			// Three is added before truncation. For example, a 800x600 source with destWidth 200
			// gives scale 0.25 and height (int)(150+3) = 153.
			int height = (int)(scale*srcHeight + 3);
			ImageSize imageSize = new ImageSize();
			imageSize.setWidth(width);
			imageSize.setHeight(height);
			return imageSize;
		}else if(destWidth == 0 && destHeight > 0){
			int height = destHeight;
			double scale = (double)destHeight / srcHeight;
			// This mirrors the width case. For example, a 800x600 source with destHeight 300 gives
			// scale 0.5 and width (int)(400+3) = 403.
			int width = (int)(scale*srcWidth + 3);
			ImageSize imageSize = new ImageSize();
			imageSize.setWidth(width);
			imageSize.setHeight(height);
			return imageSize;
		}
		return null;
	}
	
	/**
	 * 图像处理，产生新图像到指定目录（如果指定）
	 * @param saveDir 指定目录，直接与文件名拼接
	 * @param fileName 保存文件名
	 * @param tempFile 原文件位置
	 * @param width
	 * @param height
	 * @return
	 */
	public boolean resize(String saveDir,String fileName,String tempFile,int width,int height,double quality){
		String format = "";
		try {
			Info info = new Info(tempFile,true);
			format = info.getImageFormat();
			
		} catch (InfoException e) {
			Log.log(Level.ERROR, e.getMessage(), e);
			return false;
		}
		try{
			// Only the first three characters are kept, so "JPEG" becomes "JPE". A null or shorter
			// format throws here and fails the resize.
			format = format.substring(0,3);
		}catch(Exception e){
			Log.log(Level.ERROR, e.getMessage(), e);
			return false;
		}
		IMOperation op = new IMOperation();
		op.addImage(tempFile); // 原图片
		// ImageMagick fits the image inside this box and keeps its aspect ratio by default.
		op.resize(width, height);
		op.sharpen(12.0);
		// A quality of zero or below leaves convert's own default.
		if(quality > 0)
			op.quality(quality);
		// saveDir is joined to the name with no separator, so it must end with one.
		op.addImage(saveDir + fileName);

		ConvertCmd convert = new ConvertCmd();
		try {
			// execute the operation
			convert.run(op);
		} catch (IOException e) {
			Log.log(Level.ERROR, e.getMessage(), e);
			return false;
		} catch (InterruptedException e) {
			Log.log(Level.ERROR, e.getMessage(), e);
			return false;
		} catch (IM4JavaException e) {
			Log.log(Level.ERROR, e.getMessage(), e);
			return false;
		}
		// A GIF source saved under a non-.gif name takes the frame-file path below: an animated
		// GIF leaves frame files, a single frame is written under the requested name. All other
		// outputs are done at this point.
		if(format.equals("GIF") && !fileName.endsWith(".gif") && !fileName.endsWith(".GIF")){
			//ImageMagick将gif图片自定转换为GIF格式 使用第一帧 文件名：filename-0.gif
			int p = fileName.lastIndexOf(".");
			// A name without an extension fails here, even though convert has already run.
			if(p == -1){
				Log.log(Level.ERROR, "error filename: " + saveDir + fileName);
				return false;
			}
			String head = fileName.substring(0,p);
			String tail = fileName.substring(p);
			Log.log(Level.INFO, "gif file: " + saveDir + head + tail);
			// For example, "pic.jpg" gives the frame file "pic-0.jpg", which is copied onto the
			// requested name.
			String f = head + "-0" + tail;
			File file = new File(saveDir + f);
			if(file.exists()){
				File srcFile = new File(saveDir + f);
				File destFile = new File(saveDir + fileName);
				
				// Any existing target is removed before frame 0 is copied onto it.
				if (destFile.exists()) {
					destFile.delete();
				}
				
				FileInputStream in = null;
				try {
					in  = new FileInputStream(srcFile);
				} catch (FileNotFoundException e) {
					Log.log(Level.ERROR, e.getMessage(), e);
					return false;
				}
				
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(destFile);
				} catch (FileNotFoundException e) {
					closeStream(in);
					Log.log(Level.ERROR, e.getMessage(), e);
					return false;
				}

				byte[] b = new byte[8192];
				int len = 0;
				try {
					while ((len = in.read(b)) > 0) {
						out.write(b, 0, len);
					}
				
					closeStream(in);
					closeStream(out);
				} catch (IOException e) {
					closeStream(in);
					closeStream(out);
					if (destFile.exists()) {
						destFile.delete();
					}
					Log.log(Level.ERROR, e.getMessage(), e);
					return false;
				}
				
				// Frame 0 is deleted once it has been copied. The loop then deletes -1, -2 and
				// onward, stopping at the first missing index.
				if (srcFile.exists()) {
					srcFile.delete();
					Log.log(Level.INFO, "delete file: " + srcFile.getAbsolutePath());
				}
				// 删除其余帧 filename-1.gif, filename-2.gif ...
				int i = 1;
				while (true) {
					srcFile = new File(saveDir + head + "-" + i + tail);
					if (!srcFile.exists()) {
						break;
					}
					srcFile.delete();
					Log.log(Level.INFO, "delete file: " + srcFile.getAbsolutePath());
					i++;
				}
			}
			else
				return new File(saveDir + fileName).exists();
		}
		// Reached for every non-GIF or .gif output, and after the frame files have been handled.
		return true;
	}
	
	/**
	 * Close errors are logged and swallowed, so cleanup after a failure never throws.
	 */
	private void closeStream(FileInputStream stream){
		if(stream!=null){
			try {
				stream.close();
			} catch (IOException e) {
				Log.log(Level.ERROR, e.getMessage(), e);
			}
		}
	}
	
	private void closeStream(FileOutputStream stream){
		if(stream!=null){
			try {
				stream.close();
			} catch (IOException e) {
				Log.log(Level.ERROR, e.getMessage(), e);
			}
		}
	}
}
