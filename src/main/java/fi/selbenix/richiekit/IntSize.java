/*
 * Mutable pair of integer width and height with value equality, Parcelable support and a helper
 * that shrinks a size to fit a bound while keeping its aspect ratio. The public fields and setSize
 * let one instance be reused, as scaleSizeToMaxSize does with its output argument.
 */
package fi.selbenix.richiekit;

import android.os.Parcel;
import android.os.Parcelable;

public class IntSize implements Parcelable
{
    public int width;
    public int height;

    public IntSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public IntSize copy()
    {
        return new IntSize(width, height);
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public boolean equals(int width, int height)
    {
        // Compares against raw values without allocating another IntSize.
        return (this.width == width && this.height == height);
    }

    @Override
    public boolean equals(Object other)
    {
        boolean equals;

        if(this != other)
        {
            // Requires the exact class, so a subclass instance never equals a plain IntSize.
            if(other == null || getClass() != other.getClass())
            {
                equals = false;
            }
            else
            {
                IntSize intSize = (IntSize) other;

                if(width != intSize.width)
                {
                    equals = false;
                }
                else if(height != intSize.height)
                {
                    equals = false;
                }
                else
                {
                    equals = true;
                }
            }
        }
        else
        {
            equals = true;
        }

        return equals;
    }

    @Override
    public int hashCode()
    {
        // Combines both fields, e.g. 1920 x 1080 gives 192001080; equal sizes always get equal
        // codes.
        return 100000 * width + height;
    }

    /**
     * Scales the original size to fit to the given max size, keeping the aspect ratio, and
     * writes the result to outSize. Leaves the size unchanged if it already fits.
     */
    public static void scaleSizeToMaxSize(IntSize originalSize,
                                          IntSize maxSize, IntSize outSize)
    {
        // Fields are read into locals first, so outSize may be the same object as originalSize.
        int width = originalSize.width;
        int height = originalSize.height;

        if(width > maxSize.width)
        {
            // Width first: 4000 x 3000 with max 1000 x 1000 gives height 1000 * 3000 / 4000 = 750
            // and width 1000; the height check then leaves 1000 x 750. The cast truncates toward
            // zero.
            height = (int) ((float) (maxSize.width * height) / width);
            width = maxSize.width;
        }

        // Works on the already narrowed size, catching sizes still too tall after the width step.
        if(height > maxSize.height)
        {
            width = (int) ((float) (maxSize.height * width) / height);
            height = maxSize.height;
        }

        outSize.setSize(width, height);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("IntSize{");
        sb.append("width=" + width);
        sb.append(", height=" + height);
        sb.append("}");

        return sb.toString();
    }

    protected IntSize(Parcel in)
    {
        // Must read in the order writeToParcel writes: width, then height.
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<IntSize> CREATOR = new Parcelable.Creator<IntSize>()
    {
        @Override
        public IntSize createFromParcel(Parcel in)
        {
            return new IntSize(in);
        }

        @Override
        public IntSize[] newArray(int size)
        {
            return new IntSize[size];
        }
    };
}
