package fi.selbenix.maggio.library.util;

/**
 * Maps a string id sent by the server to the app's string resource of that name, in the app's
 * locale. An id without such a resource is returned as it is, so the server may also send plain
 * text.
 */
public enum UiStringMapper {
    INSTANCE;

    public final String getResourceString(String serverId) {
        if (serverId == null || serverId.isEmpty()) {
            return serverId;
        }
        LocaleContext localeContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        int resId = localeContext.getStringId(serverId);
        return resId == 0 ? serverId : localeContext.getString(resId);
    }
}
