/*
 * Static helpers that read display and window sizes through WindowManager and the resource
 * Configuration, and that decode, downscale and re-encode bitmaps. getNavigationBarInsets compares
 * the app's window size with the real display size to tell where the system bar lies.
 * getScreenSizeClass falls back to real display size in dp when the configuration gives no size
 * bucket. Most helpers catch exceptions, log them through Logger and return a fixed fallback
 * value.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ru.talvovan.app_288000036641.ApplicationCustom;

public class ScreenUtils
{
	/**
	 * Get display sizes (NOT considering status bar and navigation bar)
	 * @param context Host context
	 * @return Display sizes in pixels
	 */
	@SuppressWarnings("deprecation")
	public static Point getWindowSize(Context context) 
    {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		// Display.getSize gives the area available to the app, without some system decorations, so
		// on devices with a navigation bar it can be smaller than getRealSize.
		d.getSize(size);

		return size;
    }

	/**
	 * Get activity window size
	 * @param activity host activity
	 * @return Display sizes in pixels
	 */
	@SuppressWarnings("deprecation")
	public static Point getActivityWindowSize(Activity activity)
	{
		// (0, 0) is returned both for a null activity and when reading the display throws.
		Point res = new Point(0, 0);
			
		if (activity == null)
			return res;
		
		try
		{
			Display display = activity.getWindowManager().getDefaultDisplay();
			android.graphics.Point size = new android.graphics.Point();
			display.getSize(size);

			res.x = size.x;
			res.y = size.y;
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		
		return res;
	}
	
	/** Describe real display size */
	public static String describeDisplaySize()
	{
		Context appCtx = ApplicationCustom.getAppContext();
		if (appCtx == null)
			return "display size not available";
		
		try
		{
			android.graphics.Point point = getRealDisplaySize(appCtx);
			// Because this uses the real size, it includes any status and navigation bars.
			return String.format("display size x=%d y=%d", point.x, point.y);
			
		}
		catch (Exception e)
		{
			Logger.logException(e);
			return "display size not available";
		}
	}
	
	/**
	 * Get navigation bar sizes in pixels (not considering screen orientation)
	 * @param context Host context
	 * @return Navigation bar width, height and window width
	 */
	public static int[] getNavigationBarInsets(Context context)
    {
		// Example: a 1080x1794 window on a 1920x1080 real display has the same width, so [0]=0,
		// [1]=126 and [2]=1080. A 1794x1080 window on 1920x1080 gives [0]=126, [1]=0 and [2]=1794.
		int[] res = new int[3];
		
		android.graphics.Point wSize = getWindowSize(context);
		android.graphics.Point dSize = getRealDisplaySize(context);
		
		res[2] = wSize.x;
		
		// A narrower window means the bar sits at the side, so only a width is reported. Otherwise
		// the whole height difference is treated as the bar.
		if (wSize.x < dSize.x)
		{
			res[0] = dSize.x - wSize.x;
			res[1] = 0;
		}
		else
		{
			res[0] = 0;
			res[1] = dSize.y - wSize.y;
		}
	
		return res;
    }
	
	/**
	 * Get real display size
	 * @param context Host context
	 * @return Display width and height in pixels
	 */
	@SuppressWarnings("deprecation")
	public static Point getRealDisplaySize(Context context)
	{
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		
		android.graphics.Point dSize = new android.graphics.Point();		 
		// getRealSize includes the areas taken by system bars, unlike getSize above.
		d.getRealSize(dSize);
		
		return dSize;
	}

	/** Scale loaded image */
	public static Bitmap scaleBitmap(InputStream is, int maxSize, Bitmap.CompressFormat pngFormat)
	{
		if (is == null)
			return null;
		
		try
		{
			// When the stream cannot be decoded, decodeStream returns null. The call to getWidth
			// then throws, that exception is caught, and null is returned.
			Bitmap b = BitmapFactory.decodeStream(new BufferedInputStream(is));
			
			
			int sx = b.getWidth();
			int sy = b.getHeight();
			
			// This only downscales, and a maxSize of 0 or less keeps the decoded size. Example:
			// 4000x3000 with maxSize 1000 gives sy = 3000*1000/4000 = 750 and sx = 1000, with
			// integer division truncating.
			if (Math.max(sx, sy) > maxSize && maxSize > 0)
			{
				if (sx > sy)
				{
					sy = sy * maxSize / sx;
					sx = maxSize;
				}
				else
				{
					// Square and portrait images are fitted by height. For example, 3000x4000 with
					// maxSize 1000 becomes 750x1000.
					sx = sx * maxSize / sy;
					sy = maxSize;
				}
			}

			// createScaledBitmap is called even when no scaling was needed, in which case it is
			// given the original dimensions.
			return Bitmap.createScaledBitmap(b, sx, sy, true);
			
		}
		catch (Exception e)
		{
			Logger.logException(e);
			return null;
		}
	}

	/** Load image stream to memory, scale it and return scaled image stream */
	public static InputStream scaleImageStream(InputStream inputStream, int maxSize, Bitmap.CompressFormat pngFormat)
	{
		if (inputStream == null)
			return null;
		
		try
		{
			Bitmap b = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
			
			int sx = b.getWidth();
			int sy = b.getHeight();
			
			if (Math.max(sx, sy) > maxSize && maxSize > 0)
			{
				if (sx > sy)
				{
					sy = sy * maxSize / sx;
					sx = maxSize;
				}
				else
				{
					sx = sx * maxSize / sy;
					sy = maxSize;
				}
			}
	
			// The same fit-within-maxSize rule as scaleBitmap is applied, and the scaled result is
			// then re-encoded at quality 100 in the given format.
			b = Bitmap.createScaledBitmap(b, sx, sy, true);
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			b.compress(pngFormat, 100, outputStream);
		    byte[] byteArray = outputStream.toByteArray();
		    return new ByteArrayInputStream(byteArray);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			// On any failure, the caller's original stream object is returned rather than null.
			return inputStream;
		}
	}

	/** Get screen size description */
	public static String getScreenSizeName()
	{
		try
		{
			Context appCtx = ApplicationCustom.getAppContext();
			if (appCtx == null)
				return "undefined screen";

			Configuration config = appCtx.getResources().getConfiguration();
			// The mask keeps only the screen-size bits of screenLayout, dropping the other flags
			// packed into the same field.
			switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return  "small screen";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return  "normal screen";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return  "large screen";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "extra large screen";
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		
		return "undefined screen";
	}

	/** Get screen size class. Return: -1 = undefined (or small), 0 = normal, 1 = large, 2 = extra large. */
	public static int getScreenSizeClass()
	{
		try
		{
			Context appCtx = ApplicationCustom.getAppContext();
			if (appCtx == null)
				return -1;

			Configuration config = appCtx.getResources().getConfiguration();
			switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
			{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return  -1;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return  0;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return  1;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return 2;
				
			// This branch is reached when the configuration reports no size bucket. For example, a
			// real size of 360x640 dp fails the 720 and 480 minimums and passes 470/320, so it
			// returns 0.
			default:
			{
				// try to determine by screen size
				Point size = getRealDisplaySize(appCtx);
				float wDpi = ViewUtils.pxToDp(size.x, appCtx);
				float hDpi = ViewUtils.pxToDp(size.y, appCtx);
				float maxD = Math.max(wDpi, hDpi);
				float minD = Math.min(wDpi, hDpi);
				if (maxD >= 960 && minD >= 720)
					return 2;
				
				if (maxD >= 640 && minD >= 480)
					return 1;
				
				if (maxD >= 470 && minD >= 320)
					return 0;
				
				return -1;
			}
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		
		// -1 is also returned when reading the configuration or the display throws.
		return -1;
	}
	
	/** Compress bitmap and return as ByteArrayInputStream */
    public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat format)
    {
        // A null bitmap or any exception during compression yields null. Unlike the other helpers
        // here, this one does not log the error.
        if (bitmap == null) return null;
        
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(format, 100, stream);
            byte[] byteArray = stream.toByteArray();
            return new ByteArrayInputStream(byteArray);
            
        }
        catch (Exception e)
        {
        }
	
	    return null;
    }
}
