/*
 * Shows up to six news headlines in a grid, each inflated from one layout with an optional
 * thumbnail, a title and a formatted date. Each setArticles call removes the old children and
 * rebuilds them. Each child keeps its array index as its tag, so a click reports that index to the
 * listener, and the caller maps it back to the array it passed.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.news.DateFormatter;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.util.PicassoHolder;
import fi.selbenix.richiekit.Helpers;

public class HeadlinesView extends GridLayout implements View.OnClickListener {

    /**
     * Articles past this count are never shown.
     */
    private static final int MAX_HEADLINES_NUMBER = 6;

    private final LayoutInflater mLayoutInflater;
    private final Picasso mPicasso;
    private final DateFormatter mDateFormatter;
    private final Context mContext;

    private Listener mListener;

    public HeadlinesView(Context context) {
        this(context, null);
    }

    public HeadlinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        mLayoutInflater = LayoutInflater.from(context);
        mPicasso = PicassoHolder.picasso();
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context));
    }

    public void setArticles(NewsArticle[] articles, boolean cropImagesToFill) {
        int numHeadlines = Math.min(articles.length, MAX_HEADLINES_NUMBER);
        removeAllViews();
        // Rows round up to fit every headline: for example, 5 headlines in 2 columns give
        // ceil(2.5) = 3 rows.
        setRowCount((int) Math.ceil((float) numHeadlines / getColumnCount()));

        for (int i = 0; i < numHeadlines; i++) {
            final NewsArticle article = articles[i];
            final View view = mLayoutInflater.inflate(R.layout.m_headline_news, this, false);
            final ImageView imageView = (ImageView) view.findViewById(R.id.m_news_image);
            final TextView titleView = (TextView) view.findViewById(R.id.m_news_title);
            final TextView dateView = (TextView) view.findViewById(R.id.m_news_date);

            // Without a headline image URL the image view is hidden instead of loaded, so the
            // title and date take the space.
            if (article.getHeadlineImageUrl() != null) {
                // The thumbnail is requested at 150 dp converted to pixels, so its size matches
                // the screen density.
                int imageWidth = (int) Helpers.convertDpToPixels(mContext, 150.0f);
                String url = article.getThumbnailUrl(imageWidth);
                mPicasso.load(url).into(imageView, null);
            } else {
                imageView.setVisibility(GONE);
            }

            if (cropImagesToFill) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            titleView.setText(article.title);
            dateView.setText(mDateFormatter.getFormattedDate(article.date));
            // onClick reads this index back, so it must stay an Integer and match the article's
            // position in the array.
            view.setTag(i);
            view.setClickable(true);
            view.setOnClickListener(this);

            addView(view, i);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The index refers to the array last given to setArticles, and a click with no listener
        // set does nothing.
        final int headlineIndex = (Integer) view.getTag();
        if (mListener != null) {
            mListener.onHeadlineClicked(headlineIndex);
        }
    }

    public interface Listener {
        void onHeadlineClicked(final int headlineIndex);
    }
}
