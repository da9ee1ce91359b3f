package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Static helpers that decode bitmaps downsampled toward a requested size. When an ImageCache is
 * given, they offer a bitmap from its reusable set to the decoder through inBitmap.
 */
public class BitmapUtils
{
	private BitmapUtils()
	{ }

	public static Bitmap decodeSampledBitmapFromFile( String filename, int reqSize, ImageCache cache,
			BitmapFactory.Options templateOptionsObject )
	{
		return decodeSampledBitmapFromFile( filename, reqSize, reqSize, cache, templateOptionsObject );
	}

	public static Bitmap decodeSampledBitmapFromFile( String filename, int reqWidth, int reqHeight,
			ImageCache cache, BitmapFactory.Options templateOptionsObject )
	{
		// A template options object is changed in place (inSampleSize, inMutable, inBitmap), so it
		// must not be shared between decodes running at the same time.
		BitmapFactory.Options options = templateOptionsObject != null ? templateOptionsObject : new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		// calculateInSampleSize reads them next.
		BitmapFactory.decodeFile( filename, options );

		options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );

		// At this point outWidth and outHeight still hold the full image size, and the debug log
		// reports them as the match size.
		addInBitmapOptions( options, cache );

		Bitmap reusedBitmap = options.inBitmap;

		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile( filename, options );

		if ( cache != null )
		{
			// Reuse counts only when the decoder returned the very bitmap that was offered.
			cache.getStats().log( reqWidth, reqHeight, true, bitmap == reusedBitmap, null, reusedBitmap != null );
		}

		return bitmap;
	}

	public static Bitmap decodeSampledBitmapFromDescriptor( FileDescriptor fileDescriptor, int reqWidth, int reqHeight, ImageCache cache )
	{
		// First decode with inJustDecodeBounds=true to check dimensions

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor( fileDescriptor, null, options );

		// Calculate inSampleSize

		options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );

		// Decode bitmap with inSampleSize set

		options.inJustDecodeBounds = false;
		addInBitmapOptions( options, cache );

		return BitmapFactory.decodeFileDescriptor( fileDescriptor, null, options );
	}

	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight )
	{
		return calculateInSampleSize( options, reqWidth, reqHeight, false );
	}

	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight,
											 boolean compareTotalPixels )
	{

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// An image that fits the request in both dimensions stays at 1, so it is never upscaled.
		int inSampleSize = 1;

		// Example: a 4000x3000 image with a 500x500 request gives halves of 2000x1500. 1500 > 500
		// doubles the size to 2, 750 > 500 doubles it to 4, and 375 stops the loop. The result is
		// 4, which decodes to 1000x750.
		if( height > reqHeight || width > reqWidth )
		{

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while( ( halfHeight / inSampleSize ) > reqHeight
					&& ( halfWidth / inSampleSize ) > reqWidth )
			{
				inSampleSize *= 2;
			}

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we need to
			// ensure that we split the total pixels in half using the
			// memory ceiling.
			if( compareTotalPixels )
			{
				long totalPixels = width * height / inSampleSize;

				// Bitmap should be max twice as big as the target size.
				final long totalReqPixelsCap = reqWidth * reqHeight * 2;

				// The size keeps doubling until the estimate is at most twice the requested pixel
				// area.
				while( totalPixels > totalReqPixelsCap )
				{
					inSampleSize *= 2;
					totalPixels /= 2;
				}
			}
		}

		return inSampleSize;
	}

	public static Bitmap decodeBitmapRegionFromFile( String filePath, Rect targetRect, ImageCache cache ) throws IOException
	{

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 1;
		// These are preset to the region size so the reusable-set lookup and the debug log see the
		// region's dimensions.
		options.outWidth = targetRect.width();
		options.outHeight = targetRect.height();

		addInBitmapOptions( options, cache );

		Bitmap reusedBitmap = options.inBitmap;

		BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance( filePath, false );

		Bitmap bitmap;
		try
		{
			bitmap = regionDecoder.decodeRegion( targetRect, options );
		}
		finally
		{
			regionDecoder.recycle();
		}

		if ( cache != null )
		{
			cache.getStats().log( targetRect.width(), targetRect.height(), true, bitmap == reusedBitmap, null, reusedBitmap != null );
		}

		return bitmap;
	}

	public static IntSize decodeSizeFromBitmapFile( String path ) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile( path, options );

		return new IntSize( options.outWidth, options.outHeight );
	}

	/**
	 * Returns true only when a reusable bitmap was attached. Otherwise inBitmap is left as it was,
	 * so a reused template keeps any earlier value.
	 */
	private static boolean addInBitmapOptions( BitmapFactory.Options options, ImageCache cache )
	{
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;

		Bitmap inBitmap = null;

		if ( cache != null )
		{
			// Try and find a bitmap to use for inBitmap
			inBitmap = cache.getBitmapFromReusableSet(options);

			if( Log.isDebug() )
			{
				Log.debug( "bitmap for inBitmap found: " + ( inBitmap != null ) + ", match: " + options.outWidth + "x" + options.outHeight + ", cache: " + cache.dumpToString() );
			}

			if (inBitmap != null) {
				options.inBitmap = inBitmap;
				return true;
			}
		}

		return false;
	}
}
