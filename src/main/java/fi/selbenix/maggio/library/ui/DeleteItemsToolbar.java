/*
 * Drives a two-state toolbar for deleting items. An inactive container holds the button that
 * starts deletion mode, and an active container holds the delete, select-all and done buttons.
 * Clicks switch which container is visible and report to a Listener, which owns the actual
 * selection. The Listener is then expected to call update so that the button states and the select
 * label follow its selection. close is the only way back to the inactive state, and it reports
 * onDone only when deletion mode was actually showing.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;

class DeleteItemsToolbar {
    /**
     * Implemented by the screen that owns the items and their selection; the toolbar calls it back
     * on each button press and asks it whether there is anything to delete.
     */
    interface Listener {
        void onItemDeletionModeActivated();
        void onDeleteButton();
        void onSelectButton();
        void onDone();
        boolean viewContainsItems();
    }

    private final View mDeleteItemsToolbar;

    private final View mInactiveContainer;
    private final View mActiveContainer;

    private final Button mActivateDeleteItemsButton;

    private final Button mDeleteButton;
    private final Button mSelectButton;

    private final Listener mListener;

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    /**
     * Throws IllegalStateException when any of the four buttons is missing from its container. The
     * activate button is looked up in the inactive container and the other three in the active
     * one, so the layouts must keep those ids in those containers.
     */
    DeleteItemsToolbar(View deleteItemsToolbar, View inactiveContainer, View activeContainer, String activateDeleteItemsTitle, Listener listener) {
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;

        mActivateDeleteItemsButton = (Button) inactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        }

        mDeleteButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        }

        mSelectButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        }

        Button doneButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        mActivateDeleteItemsButton.setText(activateDeleteItemsTitle);
        mDeleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
        mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        doneButton.setText(mLocaleContext.getString(R.string.ui_done));

        mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before the listener is told, so the toolbar always opens with delete
                // disabled and the select button reading "select all", which matches the empty
                // selection the listener starts with.
                update(false);

                mInactiveContainer.setVisibility(View.GONE);
                mActiveContainer.setVisibility(View.VISIBLE);

                mListener.onItemDeletionModeActivated();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener deletes first, and only then does close trigger onDone, which
                // clears the selection; in the other order the selection would already be empty
                // when it is deleted.
                mListener.onDeleteButton();

                close();
            }
        });

        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelectButton();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Hides the select button with GONE rather than disabling it, so it takes up no room when
     * select-all isn't offered.
     */
    public void setSelectAllEnabled(boolean selectAllEnabled) {
        if (selectAllEnabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }

    /**
     * Captures the active container's visibility before resetting it, so onDone fires only on a
     * real exit from deletion mode. Calling close again, for example from setVisible(false) or
     * when the page is hidden, is then a harmless no-op for the listener.
     */
    void close() {
        boolean activeWasVisible = mActiveContainer.getVisibility() != View.GONE;

        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);

        if (activeWasVisible) {
            mListener.onDone();
        }
    }

    /**
     * Delete is enabled only with a selection. The activate button is enabled only when the
     * listener reports items. The select button reads "select none" when anything is selected, so
     * a press clears the selection, and "select all" otherwise.
     */
    void update(boolean anyItemsSelected) {
        mDeleteButton.setEnabled(anyItemsSelected);

        mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());

        if (anyItemsSelected) {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        }
    }

    /**
     * Hiding the toolbar also leaves deletion mode, so the selection can't stay active while its
     * controls are out of view.
     */
    void setVisible(boolean visible) {
        if (visible) {
            mDeleteItemsToolbar.setVisibility(View.VISIBLE);
        } else {
            mDeleteItemsToolbar.setVisibility(View.GONE);

            close();
        }
    }
}
