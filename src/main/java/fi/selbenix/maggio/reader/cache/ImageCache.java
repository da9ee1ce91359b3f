package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Memory cache of decoded bitmaps, bounded in bytes. The cache holds one reference to each entry;
 * evicted bitmaps whose references are all released go to a reusable set, from which the decoder
 * takes inBitmap candidates.
 */
public class ImageCache
{
	private final LruCache<String, ReferenceCount<Bitmap>> mMemoryCache;
	private final Set<SoftReference<Bitmap>> mReusableBitmaps = Collections.synchronizedSet( new HashSet<SoftReference<Bitmap>>() );
	private final Stats mStats = new Stats();
	private final ReferenceCount.Listener<Bitmap> mToReusableSet = new ReferenceCount.Listener<Bitmap>()
	{
		@Override
		public void onReferenceCountZero( Bitmap bitmap )
		{
			if ( bitmap.isMutable() && !bitmap.isRecycled() )
			{
				mReusableBitmaps.add( new SoftReference<>( bitmap ) );
			}
		}
	};

	public ImageCache( int maxBytes )
	{
		mMemoryCache = new LruCache<String, ReferenceCount<Bitmap>>( Math.max( 1, maxBytes ) )
		{
			@Override
			protected int sizeOf( String key, ReferenceCount<Bitmap> value )
			{
				return Math.max( 1, value.get().getByteCount() );
			}

			@Override
			protected void entryRemoved( boolean evicted, String key, ReferenceCount<Bitmap> oldValue, ReferenceCount<Bitmap> newValue )
			{
				oldValue.release();
			}
		};
	}

	/**
	 * @return a retained reference that the caller releases, or null on a miss
	 */
	public ReferenceCount<Bitmap> getBitmapFromMemCache( String key )
	{
		synchronized ( mMemoryCache )
		{
			ReferenceCount<Bitmap> reference = mMemoryCache.get( key );
			return reference != null ? reference.retain() : null;
		}
	}

	/**
	 * @return a retained reference to the cached bitmap that the caller releases
	 */
	public ReferenceCount<Bitmap> addBitmapToCache( String key, Bitmap bitmap )
	{
		synchronized ( mMemoryCache )
		{
			ReferenceCount<Bitmap> reference = new ReferenceCount<>( bitmap, mToReusableSet );
			mMemoryCache.put( key, reference.retain() );
			return reference;
		}
	}

	/**
	 * @return a bitmap of the reusable set that can hold the decode that options describe, or null
	 */
	public Bitmap getBitmapFromReusableSet( BitmapFactory.Options options )
	{
		synchronized ( mReusableBitmaps )
		{
			Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
			while ( iterator.hasNext() )
			{
				Bitmap candidate = iterator.next().get();
				if ( candidate == null || candidate.isRecycled() || !candidate.isMutable() )
				{
					iterator.remove();
				} else if ( canUseForInBitmap( candidate, options ) )
				{
					iterator.remove();
					return candidate;
				}
			}
		}
		return null;
	}

	public void clearCache()
	{
		synchronized ( mMemoryCache )
		{
			mMemoryCache.evictAll();
		}
		mReusableBitmaps.clear();
	}

	public Stats getStats()
	{
		return mStats;
	}

	public String dumpToString()
	{
		return String.format( Locale.US, "ImageCache{%d/%d bytes, %d entries, %d reusable}", mMemoryCache.size(),
				mMemoryCache.maxSize(), mMemoryCache.snapshot().size(), mReusableBitmaps.size() );
	}

	private static boolean canUseForInBitmap( Bitmap candidate, BitmapFactory.Options options )
	{
		int sampleSize = Math.max( 1, options.inSampleSize );
		int width = options.outWidth / sampleSize;
		int height = options.outHeight / sampleSize;
		int bytesPerPixel = candidate.getConfig() == Bitmap.Config.RGB_565 ? 2 : 4;
		return width * height * bytesPerPixel <= candidate.getAllocationByteCount();
	}

	/**
	 * Counts of decodes, reuses and memory hits, for logging.
	 */
	public static class Stats
	{
		private int mDecoded;
		private int mReused;
		private int mMemHits;
		private int mReuseTried;

		public synchronized void log( int width, int height, Boolean decoded, Boolean reused, Boolean memHit, Boolean reuseTried )
		{
			if ( Boolean.TRUE.equals( decoded ) ) mDecoded++;
			if ( Boolean.TRUE.equals( reused ) ) mReused++;
			if ( Boolean.TRUE.equals( memHit ) ) mMemHits++;
			if ( Boolean.TRUE.equals( reuseTried ) ) mReuseTried++;
		}

		public synchronized String dumpToString()
		{
			return String.format( Locale.US, "decoded %d, reused %d of %d tried, memory hits %d", mDecoded, mReused,
					mReuseTried, mMemHits );
		}
	}
}
