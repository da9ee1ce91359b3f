package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped "alert" of the app config: a message shown when the library opens.
 */
public class AlertConfiguration {
    public String title;
    public String identifier;
    public Button[] buttons;

    /**
     * 0 shows the alert every time; any other value shows it once per identifier.
     */
    @SerializedName("nag_type")
    public int nagType;

    public int getNagType() {
        return nagType;
    }

    public static class Button {
        public String title;

        @SerializedName("action_url")
        public String actionUrl;
    }
}
