package com.bravovio.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravovio.util.HashUtil;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.HttpStreamResponse;

import java.io.File;
import java.io.IOException;

public class ImageCache implements ImageLoader.Loader {
	
	private static ImageCache instance = null;
	
	protected ImageCache() {
		super();
	}
	
	public static ImageCache getInstance() {
		if(instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}
	
	protected static String getTempPath(final String url) {
		final StringBuilder sb = new StringBuilder(CacheDirectory.getDirectory());
		String filename = url;
		int endSlash = filename.indexOf('/', 8 /* http:// or https:// */);
		if(endSlash >= 0) {
			filename = filename.substring(endSlash+1);
		}
		sb.append(HashUtil.hash(filename));
		return sb.toString();
	}
	
	public static String getFilePath(final String url) {
		final StringBuilder sb = new StringBuilder(CacheDirectory.getDirectory());
		// filename is the url after domain
		String filename = url;
		int endSlash = filename.indexOf('/', 8 /* http:// or https:// */);
		if(endSlash >= 0) {
			filename = filename.substring(endSlash+1);
		}
		sb.append(HashUtil.hash(filename));
		sb.append("_F"); // to indicate the content is valid.
		return sb.toString();
	}
	
	/**
	 * the caller should be in a thread.
	 * @param url
	 * @return the bitmap, or null.
	 */
	@Override
	public Bitmap loadBitmap(String url) {
		String filename = getFilePath(url);
		File bitmapFile = new File(filename);
		if(bitmapFile.exists()) {
			/*
			 * a file that can't be decoded is corrupted, so delete it
			 */
			Bitmap bitmap = BitmapFactory.decodeFile(filename);
			if(bitmap != null) {
				return bitmap;
			}
			bitmapFile.delete();
		} else {
			/*
			 * the file without the extension ("_F") may be incomplete.
			 * it is taken when its size matches the remote content length, or when the size can't be checked
			 */
			String tmpFilePath = getTempPath(url);
			File tmpFile = new File(tmpFilePath);
			if(tmpFile.exists()) {
				Bitmap bitmap = null;
				long tmpFileSize = tmpFile.length();
				HttpStreamResponse rsp = HttpConnectUtils.connectStream(new HttpRequest(url));
				// only the length is needed, so the stream is closed at once
				if(rsp != null && rsp.stream != null) {
					try {
						rsp.stream.close();
					} catch (IOException e) {
					}
				}
				if(rsp != null && rsp.isSuccess() && rsp.contentLength > 0) {
					if(tmpFileSize == rsp.contentLength) {
						if(tmpFile.renameTo(bitmapFile)) {
							bitmap = BitmapFactory.decodeFile(filename);
							if(bitmap != null) {
								return bitmap;
							}
						}
					}
				} else {
					bitmap = BitmapFactory.decodeFile(tmpFilePath);
					if(bitmap != null) {
						return bitmap;
					}
				}
			}
		}
		return null;
	}

	protected boolean ensureCacheDir() {
		File cacheDir = new File(CacheDirectory.getDirectory());
		if(!(cacheDir.exists() && cacheDir.isDirectory())) {
			if(!cacheDir.mkdirs()) {
				return false;
			}
		}
		return true;
	}

}
