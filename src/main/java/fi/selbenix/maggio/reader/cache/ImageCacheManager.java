package fi.selbenix.maggio.reader.cache;

import android.util.SparseArray;

/**
 * The reader's image caches by id, each sized as a fraction of the heap.
 */
public class ImageCacheManager
{
	private final SparseArray<ImageCache> mCaches;

	public ImageCacheManager( int count )
	{
		mCaches = new SparseArray<>( count );
	}

	public void setUpCache( int identifier, float memoryFraction )
	{
		mCaches.put( identifier, new ImageCache( (int) Math.min( Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() * memoryFraction ) ) );
	}

	public ImageCache getCache( int identifier )
	{
		return mCaches.get( identifier );
	}

	public void clearAllCaches()
	{
		for ( int i = 0; i < mCaches.size(); i++ )
		{
			mCaches.valueAt( i ).clearCache();
		}
	}
}
