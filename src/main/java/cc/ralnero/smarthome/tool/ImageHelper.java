/*
 * Static bitmap helpers. sampleBitmapFromUri reads the bounds first, picks a power-of-two sample
 * size, decodes, and then passes the result to sampleBitmap for an exact proportional scale.
 * drawableToBitmap and the grayscale method draw onto new ARGB_8888 canvases.
 */
package cc.ralnero.smarthome.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片缩放、转换和灰度处理. 失败时均返回null.
 */
public class ImageHelper {

	private ImageHelper() {
	}

	/**
	 * 按比例缩小图片, 使其宽高不超过maxWidth和maxHeight; 已足够小的图片原样返回
	 */
	public static Bitmap sampleBitmap(Bitmap bitmap, float maxWidth, float maxHeight) {
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}
		// The smaller ratio wins so that both sides fit. For example, 800x400 with limits 200x200
		// gives 0.25 and a result of 200x100.
		float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
		// A ratio of 1 or more means the image already fits, and the same bitmap object is
		// returned rather than a copy.
		if (scale >= 1.0F) {
			return bitmap;
		}
		// Keeps each side at least 1 pixel, so a very thin image never scales to zero.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 从uri读取图片, 先按2的幂降采样, 再按比例缩小到不超过reqWidth和reqHeight
	 */
	public static Bitmap sampleBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
		if (context == null || uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the width and height and returns no pixels.
			options.inJustDecodeBounds = true;
			decode(context, uri, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int inSampleSize = 1;
			// Doubles while the halved size still meets both requests. For example, 4000x3000 with
			// limits 1000x1000 stops at 2, because at 4 the height of 750 falls short.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			// The stream is opened again because decode closed the first one. If this decode
			// returns null, sampleBitmap returns null too.
			return sampleBitmap(decode(context, uri, options), reqWidth, reqHeight);
		} catch (IOException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options)
			throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		// openInputStream can return null, which is read as no image.
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * 将Drawable画成同样大小的Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// The drawable's own bitmap is returned as is, not copied.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables with no intrinsic size report -1, so they give null.
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 返回图片的灰度副本(饱和度为0的ColorMatrix)
	 */
	public static Bitmap getGrayscale_ColorMatrixColorFilter(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap grayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grayscale);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns each pixel into its gray luminance and keeps alpha.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return grayscale;
	}
}
