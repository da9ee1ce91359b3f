/*
 * Feeds a list view with the articles of a NewsResponse, each row showing an image, title, date
 * and summary. The first row can use a larger layout with the full headline image, while other
 * rows use a thumbnail sized for 150dp and a title whose line count is fitted to its height after
 * layout. Rows are recycled through a view holder kept in each view's tag, and getItemViewType
 * keeps big and normal rows in separate recycle pools so a reused view has the matching layout.
 * Setting a new response refreshes the list; the two display flags are read on the next bind.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.PicassoHolder;
import fi.selbenix.richiekit.Helpers;

/**
 * BaseAdapter showing {@link NewsArticle} items.
 */
public class NewsListAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    private NewsResponse mNewsResponse;

    private final Picasso mPicasso;
    private final DateFormatter mDateFormatter;

    private static final int VIEW_TYPE_BIG = 0;
    private static final int VIEW_TYPE_NORMAL = 1;

    private boolean mIsBigFirstItemEnabled = true;
    private boolean mCropImagesToFill = true;

    public NewsListAdapter(final Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mPicasso = PicassoHolder.picasso();
        // The 12- or 24-hour preference is read once here, so a later change to the system setting
        // is not seen by this adapter.
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context));
    }

    @Override
    public int getCount() {
        // A missing response or article array counts as an empty list.
        return mNewsResponse != null && mNewsResponse.articles != null ?
                mNewsResponse.articles.length : 0;
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they stay stable only while the article array is unchanged.
        return position;
    }

    @Override
    public Object getItem(final int position) {
        return mNewsResponse != null && mNewsResponse.articles != null
                && position < mNewsResponse.articles.length ?
                mNewsResponse.articles[position] : null;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        NewsGridItemViewHolder viewHolder = new NewsGridItemViewHolder();
        // Must agree with getItemViewType, so a recycled convertView for this position has the
        // same layout as the one inflated here.
        final boolean isBigItem = mIsBigFirstItemEnabled && position == 0;
        if (view == null) {
            if (isBigItem) {
                view = mLayoutInflater.inflate(R.layout.m_list_item_news_big, parent, false);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.m_news_big_image);
                viewHolder.titleView = (TextView) view.findViewById(R.id.m_news_big_title);
                viewHolder.dateView = (TextView) view.findViewById(R.id.m_news_big_date);
                viewHolder.summaryView = (TextView) view.findViewById(R.id.m_news_big_summary);
            } else {
                view = mLayoutInflater.inflate(R.layout.m_list_item_news, parent, false);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.m_news_image);
                viewHolder.titleView = (TextView) view.findViewById(R.id.m_news_title);
                viewHolder.dateView = (TextView) view.findViewById(R.id.m_news_date);
                viewHolder.summaryView = (TextView) view.findViewById(R.id.m_news_summary);
                addObserverForSettingMaxLines(viewHolder.titleView);
            }
            view.setTag(viewHolder);
        } else {
            // A reused view carries the holder set on its first inflation, so findViewById runs
            // only once per view.
            viewHolder = (NewsGridItemViewHolder) view.getTag();
        }

        // Guards against binding a position beyond the current array; such a row is returned
        // unfilled.
        if (mNewsResponse != null && mNewsResponse.articles != null
                && position < mNewsResponse.articles.length) {
            final NewsArticle article = mNewsResponse.articles[position];
            // Rows without a headline image hide the ImageView, and a later bind with an image
            // shows it again, which matters because views are reused.
            if (article.getHeadlineImageUrl() != null) {
                final String imageUrl = isBigItem ? article.getHeadlineImageUrl() :
                        getThumbnailUrl(article);
                viewHolder.imageView.setVisibility(View.VISIBLE);
                mPicasso.load(imageUrl).into(viewHolder.imageView, null);
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
            }
            viewHolder.titleView.setText(article.title);
            viewHolder.dateView.setText(mDateFormatter.getFormattedDate(article.date));
            viewHolder.summaryView.setText(article.getHeadlineSummary());
            // Scale type is set on every bind so recycled views follow the current crop setting.
            if (mCropImagesToFill) {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        return mIsBigFirstItemEnabled && position == 0 ? VIEW_TYPE_BIG : VIEW_TYPE_NORMAL;
    }

    private String getThumbnailUrl(final NewsArticle article) {
        // 150dp converted to pixels for the screen density, e.g. 300 on a 2x screen, is the width
        // requested for the thumbnail.
        final int width = (int) Helpers.convertDpToPixels(mContext, 150.0f);
        return article.getThumbnailUrl(width);
    }

    /**
     * Sets the max lines of a title to match the height of the view once it has been laid out.
     *
     * @param textView title TextView
     */
    @SuppressWarnings("deprecation")
    private void addObserverForSettingMaxLines(final TextView textView) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int height = textView.getHeight();
                // Integer division keeps only lines that fit fully, e.g. a 130px-tall view with
                // 40px lines gets 3.
                final int maxLines = height / textView.getLineHeight();
                textView.setMaxLines(maxLines);
                // The listener removes itself after the first layout so it runs once per inflated
                // view; API 16 renamed the removal method.
                if (Build.VERSION.SDK_INT >= 16) {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Set NewsResponse to be used for the adapter.
     *
     * @param newsResponse response holding articles
     */
    public void setArticlesWithResponse(final NewsResponse newsResponse) {
        mNewsResponse = newsResponse;
        notifyDataSetChanged();
    }

    public NewsResponse getNewsResponse() {
        return mNewsResponse;
    }

    /**
     * Set whether the first item will be displayed as big. True by default.
     *
     * @param isBigFirstItemEnabled whether the first item should be displayed as big
     */
    public void setBigFirstItemEnabled(final boolean isBigFirstItemEnabled) {
        // This does not refresh the list itself; rows and view types follow the new value the next
        // time they are requested.
        mIsBigFirstItemEnabled = isBigFirstItemEnabled;
    }

    /**
     * Sets the ImageView scale type to centerCrop. False will set fitCenter. True by default.
     *
     * @param cropImagesToFill whether to crop images to fill
     */
    public void setCropImagesToFill(final boolean cropImagesToFill) {
        mCropImagesToFill = cropImagesToFill;
    }

    private static class NewsGridItemViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView dateView;
        TextView summaryView;
    }
}
