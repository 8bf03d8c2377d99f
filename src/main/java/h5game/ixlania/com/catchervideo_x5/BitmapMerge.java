/*
 * Composes text, in-memory bitmaps and bitmaps fetched by URL onto one ARGB canvas of a chosen
 * size. Callers queue items with the add methods, then call merge, which starts a new thread. Each
 * item records a type code (0 text, 1 bitmap, 2 URL bitmap) and a target box. That thread first
 * downloads every URL bitmap, then draws items in the order they were added, so later items paint
 * over earlier ones. Finally it hands the finished bitmap to the callback on that same background
 * thread.
 */
package h5game.ixlania.com.catchervideo_x5;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

//merges bitmaps, downloaded bitmaps and text into one bitmap on a background thread
public class BitmapMerge
	implements Runnable {

	private final IFinishCallback callback;

	public BitmapMerge(IFinishCallback callback) {
		this.callback = callback;
	}

	private int width;
	private int height;

	/**
	 * Items are drawn in insertion order, and the type field decides how draw casts data.
	 */
	private Vector<MergeBitmap> merges = new Vector<MergeBitmap>();

	interface IFinishCallback {
		void success(Bitmap data);
	}

	public void addMegreBitmap(Bitmap b, int x, int y, int width, int height) {
		MergeBitmap md = new MergeBitmap();
		md.data = b;
		md.type = 1;
		md.x = x;
		md.y = y;
		md.width = width;
		md.height = height;
		merges.add(md);
	}

	public void addMegreText(DrawText text, int x, int y, int width,
			int height) {
		MergeBitmap md = new MergeBitmap();
		md.data = text;
		md.type = 0;
		md.x = x;
		md.y = y;
		md.width = width;
		md.height = height;
		merges.add(md);
	}

	public void addMegreHttpBitmap(String url, int x, int y, int width,
			int height) {
		MergeBitmap md = new MergeBitmap();
		md.data = new HttpBitmap(url);
		md.type = 2;
		md.x = x;
		md.y = y;
		md.width = width;
		md.height = height;
		merges.add(md);
	}

	/**
	 * w and h become the output bitmap size, and Bitmap.createBitmap throws if either is zero or
	 * negative.
	 */
	public void merge(int w, int h) {
		this.width = w;
		this.height = h;
		new Thread(this).start();

	}

	@Override
	public void run() {
		// download the http bitmaps (up to 3 tries each) before drawing
		for (int i = 0; i < merges.size(); i++) {
			MergeBitmap mb = merges.get(i);

			if (mb.type == 2) {
				HttpBitmap hb = (HttpBitmap) mb.data;
				// isStarting marks a URL item as already fetched, so each HttpBitmap object is
				// downloaded at most once.
				if (!hb.isStarting) {
					hb.isStarting = true;
					// Makes up to three attempts, with a 100 ms pause after each failed one; if
					// all fail, bitmap stays null and draw skips the item.
					for (int loop = 0; loop < 3; loop++) {
						InputStream stream = Utils
								.getHtmlSteam(hb.url);
						if (stream != null) {
							// decodeStream returns null for data it cannot decode, which draw also
							// treats as nothing to draw.
							hb.bitmap = BitmapFactory
									.decodeStream(stream);
							try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		draw();
	}

	private void draw() {
		Bitmap bitmap;
		Bitmap dstbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstbmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (int i = 0; i < merges.size(); i++) {
			// Anti-aliasing is set again on each pass because paint.reset at the end of the loop
			// clears it.
			paint.setAntiAlias(true);
			MergeBitmap mb = merges.get(i);
			switch (mb.type) {
			case 0:
				// draw text
				DrawText drawtext = (DrawText) mb.data;

				// Color.parseColor throws IllegalArgumentException if the colour string is not a
				// recognised format such as "#RRGGBB".
				paint.setColor(Color.parseColor(drawtext.color));
				paint.setTextSize(drawtext.size);
				paint.setFakeBoldText(drawtext.bold);

				float textWidth = paint.measureText(drawtext.text);
				// x is the text's horizontal centre and y its baseline: for x=200 and a measured
				// width of 80, drawing starts at 160.
				float start = mb.x - textWidth / 2;
				canvas.drawText(drawtext.text, start, mb.y, paint);
				break;
			case 1:
				bitmap = (Bitmap) mb.data;
				// The whole source is scaled into the width-by-height box at (x, y), so its aspect
				// ratio is not kept.
				Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				canvas.drawBitmap(bitmap, src, new Rect(mb.x, mb.y
						, mb.x + mb.width, mb.y + mb.height)
						, null);
				break;
			case 2:
				// draw http bitmap
				HttpBitmap hb = (HttpBitmap) mb.data;
				bitmap = hb.bitmap;
				if (bitmap != null) {
					Rect httpSrc = new Rect(0, 0, bitmap.getWidth(),
							bitmap.getHeight());
					canvas.drawBitmap(bitmap, httpSrc,
							new Rect(mb.x, mb.y, mb.x + mb.width, mb.y
									+ mb.height), null);
					// The downloaded bitmap is recycled right after drawing and cannot be used
					// again.
					bitmap.recycle();
				}
				break;
			default:
				break;
			}
			// Clears colour, size and bold so one text item's style does not carry over to the
			// next item.
			paint.reset();
		}
		callback.success(dstbmp);
	}

	class MergeBitmap {
		Object data;
		int type;
		int x;
		int y;
		int width;
		int height;
	}

	public class DrawText {
		String color;
		int size;
		boolean bold;
		String text;

		public DrawText(String color, int size, boolean bold, String text) {
			this.color = color;
			this.size = size;
			this.bold = bold;
			this.text = text;
		}
	}

	public class HttpBitmap {
		boolean isStarting;
		Bitmap bitmap;
		String url;

		public HttpBitmap(String url) {
			this.url = url;
		}
	}

}
