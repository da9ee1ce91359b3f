/*
 * Reads the authenticate response stored at sign-in, parses its accounts and shows them in a plain
 * list built in code, with no layout resource. Tapping a row passes that account, the user profile
 * and the shared app config update to AuthorUtils.switchSelectedAccount, then closes the screen.
 * When no response is stored, or it cannot be parsed, the activity closes at once without showing
 * anything.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.richiekit.Log;

import org.json.JSONException;

import java.util.List;

/**
 * Lists the accounts of the signed-in preview author; picking one switches the library to it.
 */
public class AccountPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UserProfile userProfile = UserProfile.newInstance(this);
        List<Account> accounts = null;
        try {
            // accountsFrom returns null when no response is stored; a malformed response throws
            // JSONException, which is logged here and also leaves accounts null.
            accounts = Account.accountsFrom(userProfile.getString(PreviewConstants.KEY_AUTH_RESPONSE), this);
        } catch (JSONException e) {
            Log.error(e);
        }
        // An empty accounts array gives an empty list, not null, so the screen still opens,
        // showing no rows.
        if (accounts == null) {
            finish();
            return;
        }

        // A final copy is needed because the anonymous listener below captures it, and accounts is
        // reassigned inside the try.
        final List<Account> pickable = accounts;
        final ListView listView = new ListView(this);
        // Each row's text comes from Account.toString, which is the account name.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pickable));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes pickable directly, because the adapter shows this same list in
                // the same order.
                AuthorUtils.switchSelectedAccount(AccountPickerActivity.this, userProfile, pickable.get(position), AppConfigUpdate.INSTANCE);
                finish();
            }
        });
        setContentView(listView);
    }
}
