package fi.selbenix.ads;

class RichieConstants {
    /**
     * Package-private, so only classes in fi.selbenix.ads can read it.
     */
    static final String SDK_VERSION = "83";
}
