package fi.selbenix.maggio.library.preview.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication account that a preview author may read, as listed in the author service's
 * authenticate response.
 */
public class Account {
    public final String name;
    public final String server;
    public final String richieAppId;

    public Account(String name, String server, String richieAppId) {
        this.name = name;
        this.server = server;
        this.richieAppId = richieAppId;
    }

    /**
     * Reads the accounts of a stored authenticate response,
     * {"accounts":[{"name":..,"server":..,"richie_app_id":..}]}. Returns null when there is no
     * response.
     */
    public static List<Account> accountsFrom(String authResponseJson, Context context) throws JSONException {
        if (authResponseJson == null) {
            return null;
        }
        final JSONArray array = new JSONObject(authResponseJson).getJSONArray("accounts");
        final List<Account> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject account = array.getJSONObject(i);
            accounts.add(new Account(account.getString("name"), account.getString("server"),
                    account.optString("richie_app_id", null)));
        }
        return accounts;
    }

    @Override
    public String toString() {
        return name;
    }
}
