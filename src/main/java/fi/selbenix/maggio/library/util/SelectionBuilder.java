/*
 * Collects condition parts and their positional arguments for one table, then runs query, update
 * or delete on the given database with the parts joined by AND. The builder keeps its state: each
 * where call appends and nothing resets it, so a reused builder keeps the earlier parts. table
 * must be set before running any of the three operations.
 */
package fi.selbenix.maggio.library.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a where clause from parts joined with AND, with their arguments, for one table.
 */
public class SelectionBuilder {
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * An empty selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // An empty selection is skipped together with its arguments, so placeholders and arguments
        // stay aligned.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        // For example, where("a=?", "1").where("b=?", "2") gives "(a=?) AND (b=?)" with arguments
        // ["1", "2"].
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one part from binding across the AND.
        mSelection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            // Arguments are kept in call order, matching the ? placeholders from left to right.
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        // With no parts this is an empty string, which SQLiteDatabase treats as having no where
        // clause, so update and delete then affect every row.
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[0]);
    }
}
