/*
 * Holds the reader's process-wide setup, which Initializer.init makes once and get returns to the
 * reader and to Opener. Initializer collects the activity classes and copies the article template
 * files from the assets into the app's files folder. Only then does it publish the instance.
 * Opener builds the reader's intent for an issue path and switches to the HTML5 activity when the
 * folder holds the index file. Opener and getArticleViewHtmlTemplateDir both use the instance
 * without a null check, so init must run first.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The reader library's setup: the app's reader, article-view and HTML5 activities and the folder
 * of the article view's HTML template.
 */
public class PdfReader
{
	/** The assets folder whose files make the article template. */
	public static final String TEMPLATE_ASSETS_DIR = "pdf_av_template";

	/**
	 * Set by each call to init; a second init replaces it.
	 */
	private static PdfReader sInstance;

	private final Class<? extends PdfReaderActivity> mReaderActivityClass;
	private final Class<? extends Activity> mHtml5ActivityClass;
	private final Class<? extends Activity> mArticleViewActivityClass;
	private final File mArticleViewHtmlTemplateDir;

	private PdfReader(Initializer initer, File templateDir)
	{
		mReaderActivityClass = initer.mReaderActivityClass;
		mHtml5ActivityClass = initer.mHtml5ActivityClass;
		mArticleViewActivityClass = initer.mArticleViewActivityClass;
		mArticleViewHtmlTemplateDir = templateDir;
	}

	/**
	 * Null before Initializer.init.
	 */
	public static PdfReader get()
	{
		return sInstance;
	}

	public Class<? extends Activity> getArticleViewActivityClass()
	{
		return mArticleViewActivityClass;
	}

	public static File getArticleViewHtmlTemplateDir()
	{
		return sInstance.mArticleViewHtmlTemplateDir;
	}

	public static class Initializer
	{
		private final Context mAppCtx;
		private final Class<? extends PdfReaderActivity> mReaderActivityClass;
		private Class<? extends Activity> mHtml5ActivityClass;
		private Class<? extends Activity> mArticleViewActivityClass;

		public Initializer(Context appCtx, Class<? extends PdfReaderActivity> readerActivityClass)
		{
			mAppCtx = appCtx;
			mReaderActivityClass = readerActivityClass;
		}

		public void setHtml5ActivityClass(Class<? extends Activity> cls)
		{
			mHtml5ActivityClass = cls;
		}

		public void setPdfArticleViewActivityClass(Class<? extends Activity> cls)
		{
			mArticleViewActivityClass = cls;
		}

		/**
		 * Makes the reader and copies the article template from the assets into its folder.
		 */
		public void init()
		{
			// The copies go to filesDir/pdf_av_template and overwrite files of the same name, so
			// each init refreshes the template from the assets.
			File dir = new File(mAppCtx.getFilesDir(), TEMPLATE_ASSETS_DIR);
			dir.mkdirs();
			AssetManager assets = mAppCtx.getAssets();
			try
			{
				String[] names = assets.list(TEMPLATE_ASSETS_DIR);
				// assets.list may return null. A failure on any one file ends the copying, but the
				// reader below is still made with the folder.
				for(int i = 0; names != null && i < names.length; i++) {
					try(InputStream in = assets.open(TEMPLATE_ASSETS_DIR + "/" + names[i]);
							OutputStream out = new FileOutputStream(new File(dir, names[i])))
					{
						byte[] buf = new byte[8192];
						for(int n; (n = in.read(buf)) > 0; ) {
							out.write(buf, 0, n);
						}
					}
				}
			}
			catch(Exception e)
			{
				// no template: the article view shows the articles' own HTML
			}
			// Published last, so get stays null until the template folder is filled.
			sInstance = new PdfReader(this, dir);
		}
	}

	/**
	 * Opens an issue in the reader: the reader's extras go into getIntent(). An issue folder with
	 * an "index.html" is an HTML5 edition and opens in the HTML5 activity.
	 */
	public static class Opener
	{
		private final Activity mActivity;
		private final File mFile;
		private final Intent mIntent;

		public Opener(Activity activity, String pdfPathOrDir)
		{
			mActivity = activity;
			mFile = new File(pdfPathOrDir);
			// Reads the reader class from the instance, so this throws before init. The issue path
			// goes in as the reader's file extra.
			mIntent = new Intent(activity, get().mReaderActivityClass);
			mIntent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_FILE_PATH, pdfPathOrDir);
		}

		public Intent getIntent()
		{
			return mIntent;
		}

		public void setPdfTitle(String title)
		{
			mIntent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_TITLE, title);
		}

		/**
		 * @return false when the issue is missing or its activity can't be started
		 */
		public boolean open()
		{
			if(!mFile.exists()) {
				return false;
			}
			// A plain PDF file never has the index file beneath it. So only an issue folder can
			// switch to the HTML5 activity, and only when the app set that class.
			if(get().mHtml5ActivityClass != null && new File(mFile, PdfHTML5Activity.INDEX_FILE).exists()) {
				mIntent.setClass(mActivity, get().mHtml5ActivityClass);
			}
			try
			{
				mActivity.startActivity(mIntent);
				return true;
			}
			catch(Exception e)
			{
				// Covers a start that throws, such as an activity the app does not declare.
				return false;
			}
		}
	}
}
