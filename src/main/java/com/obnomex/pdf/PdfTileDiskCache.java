/*
 * Stores one thumbnail bitmap per raw page index as a PNG file named "<index>.thumb" in a "cache"
 * subfolder of the given directory. Failures are absorbed: getInstance returns null,
 * loadTileBitmap returns null and saveTile silently gives up.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class PdfTileDiskCache {
	
	public static final String TAG = "PdfTileDiskCache";
	protected File mDir;
	protected File mFiles[] = new File[1024];
	
	protected PdfTileDiskCache(File dir) {
		mDir = new File(dir,"cache/");
		// mkdir creates only the last level, so dir itself must already exist.
		if (!mDir.exists()) mDir.mkdir();
	}

	private File getTileFile(int rawPageIdx) {
		File ans = null;
		// Indices 1 to 1023 reuse a memoized File; any other index gets a new File on every call.
		if (rawPageIdx > 0 && rawPageIdx < mFiles.length) ans = mFiles[rawPageIdx];
		if (ans != null) return ans;
		ans = new File(mDir,Integer.toString(rawPageIdx)+".thumb");
		if (rawPageIdx > 0 && rawPageIdx < mFiles.length) mFiles[rawPageIdx] = ans;
		return ans;
	}
	
	public static PdfTileDiskCache getInstance(File dir) {
		try {
			return new PdfTileDiskCache(dir);
		}catch(Throwable t) {
			return null;
		}
	}
	public boolean deleteTile(int rawPageIdx) {
		return getTileFile(rawPageIdx).delete();
	}

	public boolean hasTile(int rawPageIdx) {
		return getTileFile(rawPageIdx).exists();
	}
	
	public Bitmap loadTileBitmap(int rawPageIdx) {
		Bitmap ans = null;
		String fileName = getTileFile(rawPageIdx).getAbsolutePath();
		try {
			ans = BitmapFactory.decodeFile(fileName);
		}catch(Throwable t) {
		}
		return ans;
	}
	
	public void saveTile(int rawPageIdx,Bitmap bitmap) {
		FileOutputStream fos = null;
		try {
			File file = getTileFile(rawPageIdx);
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
		}catch(Throwable t) {
		}finally {
			try {
			 fos.close();
			}catch(Throwable t) {
				
			}
		}
	}
}
