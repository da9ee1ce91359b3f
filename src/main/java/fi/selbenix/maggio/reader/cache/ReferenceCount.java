package fi.selbenix.maggio.reader.cache;

/**
 * A counted reference to a shared object. Each holder retains it and releases it when done; when
 * the count reaches zero the listener gets the object back (for bitmaps: into the reusable set).
 */
public class ReferenceCount<T>
{
	public interface Listener<T>
	{
		void onReferenceCountZero( T object );
	}

	private final T mObject;
	private final Listener<T> mListener;
	private int mCount = 1;

	public ReferenceCount( T object, Listener<T> listener )
	{
		mObject = object;
		mListener = listener;
	}

	public synchronized T get()
	{
		return mObject;
	}

	public synchronized ReferenceCount<T> retain()
	{
		mCount++;
		return this;
	}

	public void release()
	{
		boolean zero;
		synchronized ( this )
		{
			mCount--;
			zero = mCount == 0;
		}
		if ( zero && mListener != null )
		{
			mListener.onReferenceCountZero( mObject );
		}
	}
}
