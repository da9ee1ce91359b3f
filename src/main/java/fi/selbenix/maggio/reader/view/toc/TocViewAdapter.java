/*
 * Feeds a list of articles to a list view as table-of-contents rows, one row per article in list
 * order. setTocArticles swaps in the list and tells the view to refresh. When no recycled row is
 * given, getView inflates a row layout, caches its text views in a holder stored as the row's tag,
 * and fills them from the article. With no list set the count is zero, so no rows are requested.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.richiekit.Assertions;

import java.util.List;
import java.util.Locale;

class TocViewAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * Null until setTocArticles is called; the list is kept as given, not copied.
     */
    private List<Article> mTocEntries;

    TocViewAdapter(final LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
    }

    @Override
    public int getCount() {
        return (mTocEntries != null) ? mTocEntries.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return (mTocEntries != null) ? mTocEntries.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so an article's id changes when the list changes.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row already carries its holder as its tag, so the else branch replaces this
        // new holder with that one.
        TocEntryViewHolder viewHolder = new TocEntryViewHolder();
        final View view;
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.maggio_toc_entry, parent, false);
            viewHolder.setViews(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (TocEntryViewHolder)convertView.getTag();
        }
        // Rows are only requested while getCount is above zero, which needs a list to be set.
        Assertions.assertTrue(mTocEntries != null);

        final Article entry = mTocEntries.get(position);
        viewHolder.populate(entry);

        return view;
    }

    void setTocArticles(final List<Article> tocEntries) {
        mTocEntries = tocEntries;
        notifyDataSetChanged();
    }

    /**
     * Caches the five text views of one row so they are looked up once per inflated row rather
     * than on each bind.
     */
    private static class TocEntryViewHolder {
        TextView kickerLabel;
        TextView titleLabel;
        TextView pageNumberLabel;
        TextView authorLabel;
        TextView descriptionLabel;

        void setViews(final View view) {
            this.kickerLabel = (TextView)view.findViewById(R.id.maggioTocEntryKickerLabel);
            this.titleLabel = (TextView)view.findViewById(R.id.maggioTocEntryTitleLabel);
            this.pageNumberLabel = (TextView)view.findViewById(R.id.maggioTocEntryPageNumberLabel);
            this.authorLabel = (TextView)view.findViewById(R.id.maggioTocEntryAuthorLabel);
            this.descriptionLabel = (TextView)view.findViewById(R.id.maggioTocEntryDescriptionLabel);
        }

        void populate(final Article tocEntry) {
            // Each getter used here must return a non-null string. An empty kicker, author or
            // description hides its label with GONE so it takes no space. A non-empty one sets
            // VISIBLE again, because a recycled row may have been hidden.
            if (tocEntry.getKicker().isEmpty()) {
                kickerLabel.setVisibility(View.GONE);
            } else {
                kickerLabel.setVisibility(View.VISIBLE);
            }
            if (tocEntry.getAuthor().isEmpty()) {
                authorLabel.setVisibility(View.GONE);
            } else {
                authorLabel.setVisibility(View.VISIBLE);
            }
            if (tocEntry.getShortDescription().isEmpty()) {
                descriptionLabel.setVisibility(View.GONE);
            } else {
                descriptionLabel.setVisibility(View.VISIBLE);
            }
            // Locale.US keeps the upper-casing the same whatever the device language.
            kickerLabel.setText(tocEntry.getKicker().toUpperCase(Locale.US));
            titleLabel.setText(tocEntry.getTitle());
            // The page number shown is the article's first page in display form.
            pageNumberLabel.setText(String.valueOf(tocEntry.getIndexOfFirstPageForDisplay()));
            authorLabel.setText(tocEntry.getAuthor());
            descriptionLabel.setText(tocEntry.getShortDescription());
        }
    }
}
