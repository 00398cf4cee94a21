package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the PDF renderer, which is not rebuilt: it opens a PDF file, or the PDF files of an
 * issue folder in the order of their numbers, reads each page's size from its MediaBox and draws a
 * page as a plain placeholder bitmap that shows the page number. Its own text search is unavailable.
 */
public class PdfLib implements PdfTextSearchProvider
{
	private static final Pattern OBJECT = Pattern.compile("(?s)\\d+\\s+\\d+\\s+obj(.*?)endobj");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

	/** Width and height in points of each raw page. */
	private final List<float[]> mPageSizes = new ArrayList<float[]>();

	/**
	 * @param fileOrDir a PDF file, or a folder whose *.pdf files are the pages in order
	 */
	public PdfLib(File fileOrDir) throws IOException
	{
		File[] files = fileOrDir.isDirectory() ? fileOrDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf")) : new File[]{ fileOrDir };
		if(files == null || files.length == 0) {
			throw new IOException("no pdf in " + fileOrDir);
		}
		Arrays.sort(files, (a, b) -> Long.compare(number(a), number(b)) != 0 ? Long.compare(number(a), number(b)) : a.compareTo(b));
		for(File f : files) {
			readPages(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
		}
		if(mPageSizes.isEmpty()) {
			throw new IOException("no pages in " + fileOrDir);
		}
	}

	private static long number(File f)
	{
		String digits = f.getName().replaceAll("\\D", "");
		return digits.isEmpty() || digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
	}

	private void readPages(String pdf)
	{
		float[] inherited = { 612, 792 };
		Matcher box = MEDIA_BOX.matcher(pdf);
		if(box.find()) {
			inherited = size(box);
		}
		Matcher obj = OBJECT.matcher(pdf);
		while(obj.find()) {
			String body = obj.group(1);
			if(body.matches("(?s).*/Type\\s*/Page(?![a-zA-Z]).*")) {
				Matcher own = MEDIA_BOX.matcher(body);
				mPageSizes.add(own.find() ? size(own) : inherited);
			}
		}
	}

	private static float[] size(Matcher box)
	{
		return new float[]{ Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
				Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)) };
	}

	public int getPageCount()
	{
		return mPageSizes.size();
	}

	public float getPageWidth(int rawPageIdx)
	{
		return mPageSizes.get(rawPageIdx)[0];
	}

	public float getPageHeight(int rawPageIdx)
	{
		return mPageSizes.get(rawPageIdx)[1];
	}

	/**
	 * The page drawn into a bitmap of the given size: white, a grey frame and the page number.
	 */
	public Bitmap renderPage(int rawPageIdx, int width, int height)
	{
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.WHITE);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.GRAY);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Math.max(1, width / 100f));
		c.drawRect(0, 0, width - 1, height - 1, p);
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.BLACK);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(Math.max(8, width / 4f));
		c.drawText(String.valueOf(rawPageIdx + 1), width / 2f, height / 2f, p);
		return bmp;
	}

	@Override
	public boolean isSearchAvailable()
	{
		return false;
	}

	@Override
	public List<PdfTextSearchResult> searchPage(int rawPageIdx, String phrase)
	{
		return Collections.emptyList();
	}

	public void close()
	{
		mPageSizes.clear();
	}
}
