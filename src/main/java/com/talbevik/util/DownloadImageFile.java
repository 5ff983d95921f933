/*
 * Fetches an image for a URL and shows it as a view's background or as an ImageView's image.
 * Lookup goes in three tiers: the byte cache from ImageCache, then a file under
 * Contents.imagepath, then an HTTP download written to that file. The slow tiers run on a plain
 * thread and results come back through a Handler, which calls setImage on the thread that built
 * this object. setImage optionally crops the bitmap round or to a centre square and applies it
 * only while the target's tag still equals the requested URL, otherwise using placeholder
 * drawables. Request state lives in instance fields, so a new call on the same instance overwrites
 * the targets and paths of a load still in flight.
 */
package com.talbevik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.talbevik.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片文件
 * 
 */
public class DownloadImageFile {

	public boolean reflash_tag = true;// 图片未能显示时是否显示默认图
	private String url;
	private String urlpath;
	private View mView;
	private ImageView mImageview;
	public int wide = 108;
	public int height = 108;
	/**
	 * When both are set, round_tag wins over mIsFit in setImage.
	 */
	public boolean round_tag = false;// 是否截取图片成圆形
	public boolean rectangle_tag = false;
	public boolean storelogo_tag = false;// 是否显示店铺logo
	/**
	 * Set only by loadimageFit and never cleared here, so later loads on the same instance are
	 * cropped too.
	 */
	private boolean mIsFit = false; //是否截取中心正方形
	private String loadFile = "";
	/**
	 * Corner radius in pixels used by getRoundCornerRectangle.
	 */
	public int pixels = 30;
	/**
	 * value and bm are written by loadimage's background thread and by loadimage1, and hold the
	 * last bytes and bitmap decoded.
	 */
	public byte[] value = null;
	public Bitmap bm = null;
	private ImageCache cahce;
	
	public DownloadImageFile() {
		cahce = ImageCache.getCache();
	}

	public DownloadImageFile(int wide, int height) {
		cahce = ImageCache.getCache();
		this.wide = wide;
		this.height = height;
	}

	/**
	 * Handler for loadimage1: message 1 repeats the cache-then-file lookup with the file just
	 * downloaded, message 2 shows the placeholder. Created without a Looper argument, it is bound
	 * to the constructing thread's looper, so instances must be built on the UI thread for
	 * setImage to touch views there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1: 
				byte[] value = (byte[]) cahce.get(loadFile);
				if (value != null) {
					setImage(BitmapFactory.decodeByteArray(value, 0,
							value.length));
				} else {
					Bitmap bm = BitmapFactory.decodeFile(loadFile);
					if (bm != null) {
						cahce.put(loadFile, getBitmapByte(bm));
						setImage(bm);
					}
				}
				break;

			case 2:
				setImage(null);
				break;
			}
		}
	};

	/**
	 * 获取图片文件
	 * 
	 * @param view
	 *            用背景显示该图片的控件
	 * @param path
	 *            图片路径
	 * @param imageview
	 *            用户显示该图片的控件
	 */
	public String loadimage(View view, String path, ImageView imageview) {
		url = path;
		mView = view;
		mImageview = imageview;
		urlpath = path;
		if (path.length() > 0) {
			loadFile = Contents.imagepath
					+ path.substring(path.lastIndexOf("/") + 1,
							path.lastIndexOf(".") + 1) + "temp";
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// The order cache, file, network limits downloads to first use; a bitmap
					// decoded from the file is also stored in the cache as PNG bytes so the next
					// call skips the disk.
					value = (byte[]) cahce.get(loadFile);
					if (value != null) {
						bm = BitmapFactory.decodeByteArray(value, 0,
								value.length);
						
						Message msg = uihandler.obtainMessage(1, 0, 0, bm);
						uihandler.sendMessage(msg);
					} else {
						bm = BitmapFactory.decodeFile(loadFile);
						
						if (bm != null) {
							cahce.put(loadFile, getBitmapByte(bm));
							Message msg = uihandler.obtainMessage(1, 0, 0, bm);
							uihandler.sendMessage(msg);
						} else {
							// A freshly downloaded file is decoded but not cached here; the cache
							// is filled on a later call through the file branch. If decoding
							// fails, bm is null and setImage shows the placeholder.
							downloadImageFile(urlpath, loadFile, wide, height);
							bm = BitmapFactory.decodeFile(loadFile);
							
							Message msg = uihandler.obtainMessage(1, 0, 0, bm);
							uihandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					// Any failure, a network error included, ends in message 2 and the
					// placeholder.
					e.printStackTrace();
					uihandler.sendEmptyMessage(2);
				}
			}
		}.start();
		// Returned at once, before the thread has run, so callers get the local path rather than a
		// loaded image.
		return loadFile;
	}

	/**
	 * 获取图片文件
	 * 
	 * @param view
	 *            用背景显示该图片的控件
	 * @param path
	 *            图片路径
	 * @param imageview
	 *            用户显示该图片的控件
	 */
	public String loadimage1(View view, String path, ImageView imageview) {
		url = path;
		mView = view;
		mImageview = imageview;
		urlpath = path;
		// Unlike loadimage this keeps the full file name, "pic.jpg" rather than "pic.temp", so the
		// two methods store the same URL under different files. Cache and file are checked on the
		// caller's thread; only the download runs in the background.
		loadFile = Contents.imagepath + path.substring(path.lastIndexOf("/") + 1);
		value = cahce.get(loadFile);
		if (value != null) {
			setImage(BitmapFactory.decodeByteArray(value, 0, value.length));
		} else {
			bm = BitmapFactory.decodeFile(loadFile);
			if (bm != null) {
				cahce.put(loadFile, getBitmapByte(bm));
				setImage(bm);
			} else {
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							Log.i("", "ProgressDialogOperate.isShowing()="
									+ ProgressDialogOperate.isShowing());
							downloadImageFile(urlpath, loadFile, wide, height);
							// Message 1 makes handler re-read the file the download just wrote, on
							// the handler's thread.
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
					}
				}.start();
			}
		}
		return loadFile;
	}
	
	/**
	 * 获取图片文件并截取中心正方形
	 * 
	 * @param view
	 *            用背景显示该图片的控件
	 * @param path
	 *            图片路径
	 * @param imageview
	 *            用户显示该图片的控件
	 */
	public String loadimageFit(View view, String path, ImageView imageview) {
		// Turns on centre-square cropping before delegating, so setImage cuts the posted bitmap.
		mIsFit = true;
		return loadimage(view, path, imageview);
	}

	/**
	 * 获取图片文件
	 * 
	 * @param view
	 *            用背景显示该图片的控件
	 * @param path
	 *            图片路径
	 * @param imageview
	 *            用户显示该图片的控件
	 */
	public String loadimage(View view, String path, ImageView imageview,
			boolean isCompress) {
		String str = loadimage(view, path, imageview);
		
		return str;
	}

	/**
	 * The caller must set the target's tag to the exact path passed in; a mismatch, such as a list
	 * row reused for another URL, shows a placeholder when reflash_tag is true and leaves the view
	 * unchanged when it is false. A null bitmap is handled like a mismatch, and storelogo_tag
	 * picks which placeholder.
	 */
	@SuppressWarnings("deprecation")
	private void setImage(Bitmap bm) {
		Drawable drawable = null;
		if (bm != null) {
			if (round_tag) {
				drawable = new BitmapDrawable(getRoundedCornerBitmap(bm));
			} else if (mIsFit){
				drawable = new BitmapDrawable(centerSquareScaleBitmap(bm));
			} else {
				drawable = new BitmapDrawable(bm);
			}
		}
		try {
			// mView takes priority: when it is non-null the image becomes its background and
			// mImageview is not touched.
			if (mView != null) {
				if (drawable != null) {
					if (url.equals(mView.getTag())) {
						try {
							mView.setBackgroundDrawable(drawable);
						} catch (Exception e) {
							if (storelogo_tag) {
								mView
										.setBackgroundResource(R.drawable.ic_launcher_ground);
							} else {
								mView.setBackgroundResource(R.drawable.ic_logo_gray);
							}
						}
					} else {
						if (reflash_tag) {
							if (storelogo_tag) {
								mView
										.setBackgroundResource(R.drawable.ic_launcher_ground);
							} else {
								mView.setBackgroundResource(R.drawable.ic_logo_gray);
								// Detaching the callback keeps the discarded drawable from
								// pointing back at a view.
								if (drawable != null)
									drawable.setCallback(null);
							}
						}
					}
				} else {
					if (reflash_tag) {
						if (storelogo_tag) {
							mView
									.setBackgroundResource(R.drawable.ic_launcher_ground);
						} else {
							mView
									.setBackgroundResource(R.drawable.ic_logo_gray);
						}
					}
				}
			} else {/** mView==null直接显示在图标上 */
				if (drawable != null) {
					if (url.equals(mImageview.getTag())) {
						try {
							mImageview.setImageDrawable(drawable);
						} catch (Exception e) {
							if (storelogo_tag) {
								mImageview
										.setImageResource(R.drawable.ic_launcher_ground);
							} else {
								mImageview
										.setImageResource(R.drawable.ic_logo_gray);
							}
						}
					} else {
						if (reflash_tag) {
							if (storelogo_tag) {
								mImageview
										.setImageResource(R.drawable.ic_launcher_ground);
							} else {
								mImageview
										.setImageResource(R.drawable.ic_logo_gray);
								if (drawable != null) {
									drawable.setCallback(null);
								}
							}
						}
					}
				} else {
					if (reflash_tag) {
						if (storelogo_tag) {
							mImageview
									.setImageResource(R.drawable.ic_launcher_ground);
						} else {
							mImageview
									.setImageResource(R.drawable.ic_logo_gray);
						}
					}
				}
			}
			// Clearing these ends the request; an OutOfMemoryError while applying the drawable is
			// caught so the UI thread keeps running.
			urlpath = null;
			loadFile = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Log.i("cccc", "OutofMemory");
			System.gc();
		}
	}

	/**
	 * 下载图片文件。
	 * 
	 * @param urlpath
	 *            文件路径
	 * @param loadFile
	 *            下载到本地的路径名
	 * @param wide
	 *            图片宽度
	 * @param height
	 *            图片高度
	 */
	private void downloadImageFile(String urlpath, String loadFile, int wide,
			int height) throws Exception {
		URL url = new URL(urlpath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream stream = null;
		OutputStream outStream = null;
		// The whole response is buffered in memory first, so the file is written only after the
		// body is fully read; an existing file at the path is replaced.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			conn.setDoInput(true);
			conn.connect();
			stream = conn.getInputStream();
			byte[] buf = new byte[1024];
			int ch;
			while ((ch = stream.read(buf)) != -1) {
				out.write(buf, 0, ch);
			}
			File file = new File(loadFile);
			// Errors from delete or createNewFile are ignored; the FileOutputStream below throws
			// if the file still can't be opened.
			try {
				if(file.exists()) {
					file.delete();
				}
				file.createNewFile();
			} catch (Exception e) {
				
			}
			
			outStream = new FileOutputStream(file);
			outStream.write(out.toByteArray());
			outStream.flush();
			outStream.close();

			stream.close();
			out.close();
		} finally {
			// Closing again is harmless after the explicit closes and covers paths where an
			// exception skipped them; the connection is disconnected on every path.
			closeQuietly(outStream);
			closeQuietly(stream);
			conn.disconnect();
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 截取图片中心的正方形区域(以较短的一边为边长)
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap centerSquareScaleBitmap(Bitmap bitmap) {
		if (null == bitmap)
			return null;
		int widthOrg = bitmap.getWidth();

		int heightOrg = bitmap.getHeight();
		int edgeLength = widthOrg < heightOrg ? widthOrg : heightOrg;

		int longerSide = Math.max(widthOrg, heightOrg);
		int shorterSize = Math.min(widthOrg, heightOrg);

		// Example 400x300: edgeLength is 300 and longerEdge is 400*300/300 = 400, so the scaled
		// bitmap stays 400x300, since edgeLength equals the shorter side; the crop origin (50, 0)
		// then takes the middle 300x300.
		int longerEdge = longerSide * edgeLength / shorterSize;
		int scaledWidth = widthOrg > heightOrg ? longerEdge : edgeLength;
		int scaledHeight = widthOrg > heightOrg ? edgeLength : longerEdge;

		Bitmap scaledBitmap = null;
		try {
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth,
					scaledHeight, true);
		} catch (Exception e) {
			// A failure in either the scaling or the cropping step makes this method return null.
			return null;
		}
		int xTopLeft = (scaledWidth - edgeLength) / 2;
		int yTopLeft = (scaledHeight - edgeLength) / 2;

		Bitmap samllImage = null;
		try {
			samllImage = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft,
					edgeLength, edgeLength);
		} catch (Exception e) {
		}

		return samllImage;
	}
	
	/**
	 * 显示圆角图片
	 * 
	 * @param t
	 */
	public void setRoundedTag(boolean t) {
		round_tag = t;
	}
	
	/**
	 * 获取圆角图片
	 * 
	 * @param bitmap
	 * @return
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			// Half the width, integer-divided before conversion; a square bitmap becomes a circle,
			// a wider one gets rounded ends.
			final float roundPx = bitmap.getWidth() / 2;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// The mask is drawn opaque, then SRC_IN keeps source pixels only where the mask has
			// alpha, so the mask colour itself never shows.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (Exception e) {
			output = null;
		}
		return output;
	}

	/**
	 * 获取圆角矩形图片
	 * 
	 * @param bitmap
	 * @return
	 */
	public Bitmap getRoundCornerRectangle(Bitmap bitmap) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xffffffff;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			// Uses the pixels field, 30 by default, as both corner radii.
			final float roundPx = pixels;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (Exception e) {
			output = null;
		}
		return output;
	}

	/**
	 * 获取图片的PNG格式byte[]数组。
	 * 
	 * @param bm
	 *            要转换的图片
	 * @return
	 */
	public byte[] getBitmapByte(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect; closing a ByteArrayOutputStream
		// keeps its bytes, so toByteArray after close still returns them.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Receives the bitmap decoded by loadimage's thread in msg.obj; exceptions from setImage are
	 * swallowed here so one bad view doesn't break the message loop.
	 */
	private Handler uihandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case 1:
				    setImage((Bitmap) msg.obj);
					break;

				case 2:
					setImage(null);
					break;
				}
			} catch (Exception e) {

			}
		}
	};
}
