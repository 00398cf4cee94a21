package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * Checks the free space of the volume that issues are downloaded to.
 */
public class P4PStorageManager
{
	private static final P4PStorageManager sInstance = new P4PStorageManager();

	public static P4PStorageManager get()
	{
		return sInstance;
	}

	/**
	 * True when the zip volume has less than twice the size free (the zip and its unpacked
	 * files).
	 */
	public boolean insufficientDiskSpace(PdfDocument doc)
	{
		File dir = App.get().getZipDirForDoc(doc).getParentFile();
		dir.mkdirs();
		return dir.getUsableSpace() < 2 * doc.getPdfSize();
	}
}
