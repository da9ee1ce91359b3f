/*
 * Represents a named event raised by the library, with an optional map of attributes keyed by
 * string. Events are made only through create, then filled by chained withAttribute calls or by
 * setAttribute, and the map is created on the first attribute. The companion holds the event names
 * and attribute keys, and getAllAttributes gathers the attribute keys into one array.
 */
package fi.selbenix.maggio.library.event

import android.support.v4.util.SimpleArrayMap

/**
 * An event triggered by the library
 */
class LibraryEvent private constructor(val name: String) {

    /**
     * attributes extra parameters which vary depending on the event being sent
     */
    var attributes: SimpleArrayMap<String, Any>? = null

    /**
     * Returns the same instance so calls chain:
     * create(EVENT_OPENED_ISSUE).withAttribute(ATTRIBUTE_ISSUE_NAME,
     * name).withAttribute(ATTRIBUTE_PRODUCT_NAME, product) ends with two entries.
     */
    fun withAttribute(key: String, value: Any?): LibraryEvent {
        setAttribute(key, value)
        return this
    }

    /**
     * Setting a key that is already present replaces its value, and a null value is stored as
     * given.
     */
    fun setAttribute(key: String, value: Any?) {
        if (attributes == null) {
            // A capacity of 1 fits the first entry, and the map grows on later puts.
            attributes = SimpleArrayMap(1)
        }
        attributes?.put(key, value)
    }

    override fun toString(): String {
        return "LibraryEvent{" +
                "name='" + name + '\'' +
                ", attributes=" + attributes +
                '}'
    }

    /**
     * Names and keys are plain strings, and create does not check that an event's name is one of
     * these constants.
     */
    companion object {

        const val EVENT_DOWNLOAD_BEGAN = "Download began"
        const val EVENT_DOWNLOAD_COMPLETED = "Download completed"
        // Triggered when the user taps on an issue in the grid
        const val EVENT_TAPPED_ISSUE_IN_GRID = "Tapped Issue in grid"
        // A downloaded issue is ready to read.
        const val EVENT_DOWNLOADED_ISSUE_READY_TO_READ = "Downloaded issue ready to read"
        // Opening a downloaded issue.
        const val EVENT_OPENED_ISSUE = "Opened issue"
        /**
         * Rotate to orientation.
         */
        const val EVENT_DID_ROTATE_TO_ORIENTATION = "Did rotate to orientation"
        const val EVENT_PROCESSING_COMPLETED = "Processing completed"
        var EVENT_SIGN_IN_BUTTON_TOUCHED = "Sign in button touched"
        const val EVENT_SIGN_IN_SUCCESSFUL = "Sign in successful"
        const val EVENT_DID_OPEN_TOC_LIST = "Did open TOC list"
        // Stopped download of an issue.
        const val EVENT_STOPPED_DOWNLOAD = "Stopped download"
        const val EVENT_DID_NAVIGATE_TO_PAGE = "Did navigate to page"
        const val EVENT_DID_DELETE_ISSUE_DIR = "Did delete issue dir"
        const val EVENT_FORGOT_PASSWORD = "Forgot password request started"
        const val EVENT_REGISTRATION = "Registration request started"
        const val EVENT_DID_START_SESSION = "Did start session"
        const val EVENT_DID_RESUME_SESSION = "Did resume session"
        const val EVENT_DID_END_SESSION = "Did end session"
        const val EVENT_PURCHASE_OPTIONS_VIEW_DISPLAYED = "Purchase Options View Displayed" // Opened the subscription modal
        const val EVENT_PURCHASE_OPTIONS_VIEW_DISMISSED = "Purchase Options View Dismissed"
        const val EVENT_PURCHASE_BEGAN = "IAP Purchase Began"
        const val EVENT_PURCHASE_CANCELLED = "Purchase Cancelled"
        const val EVENT_PURCHASE_FAILED = "Purchase Failed"
        const val EVENT_PURCHASE_SUCCESSFUL = "Purchase Successful"
        const val EVENT_RESTORE_BEGAN = "Restore Began"
        const val EVENT_RESTORE_FAILED = "Restore Failed"
        const val EVENT_RESTORE_SUCCESSFUL = "Restore Successful"

        // Keys

        /**
         * Duration of time an issue is opened
         */
        const val KEY_DURATION = "Duration"

        // Attributes

        var ATTRIBUTE_PAGE_NUMBER = "IssuePageNumber"
        /**
         * The attribute keys are vars, so a reassigned key changes what getAllAttributes returns
         * on its next call.
         */
        var ATTRIBUTE_ORIENTATION = "Orientation"
        var ATTRIBUTE_REACHABILITY_TYPE = "ReachabilityType"
        var ATTRIBUTE_ADVERTISING_IDENTIFIER = "AdvertisingIdentifier"
        var ATTRIBUTE_PRODUCT_TAG = "ProductTag"
        var ATTRIBUTE_ISSUE_NAME = "IssueName"
        var ATTRIBUTE_PRODUCT_NAME = "ProductName"
        var ATTRIBUTE_PAGE_TITLE = "IssuePageTitle"
        var ATTRIBUTE_PAGE_CATEGORY = "IssuePageCategory"
        /**
         * Timestamp of the fire of an event
         */
        var ATTRIBUTE_TIMESTAMP = "Timestamp"

        /**
         * Timestamp of the fire of an event, with time zone
         */
        var ATTRIBUTE_TIMESTAMP_WITH_TZ = "TimestampTZ"
        var ATTRIBUTE_OS_VERSION = "OSVersion"

        /**
         * Duration of time one page is opened
         */
        var ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration"
        /**
         * The legacy and current external user id keys differ only by the dot, and
         * getAllAttributes lists both.
         */
        var ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY = "Publisher.ExternalUserId"
        var ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID = "PublisherExternalUserId"
        var ATTRIBUTE_USER_IS_SIGNED_IN = "UserIsSignedIn"

        /**
         * Create a [LibraryEvent] with the given name.
         */
        @JvmStatic
        fun create(name: String): LibraryEvent {
            // The constructor is private, so this factory is the only way to create an event.
            return LibraryEvent(name)
        }

        /**
         * Builds a new array from the current key values on each call, and KEY_DURATION is not
         * among them.
         */
        @JvmStatic
        fun getAllAttributes(): Array<String> {
            return arrayOf(ATTRIBUTE_PAGE_NUMBER,
                    ATTRIBUTE_ORIENTATION,
                    ATTRIBUTE_REACHABILITY_TYPE,
                    ATTRIBUTE_ADVERTISING_IDENTIFIER,
                    ATTRIBUTE_PRODUCT_TAG,
                    ATTRIBUTE_ISSUE_NAME,
                    ATTRIBUTE_PRODUCT_NAME,
                    ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID_LEGACY,
                    ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID,
                    ATTRIBUTE_ISSUE_NAME,
                    ATTRIBUTE_PRODUCT_NAME,
                    ATTRIBUTE_PAGE_TITLE,
                    ATTRIBUTE_PAGE_CATEGORY,
                    ATTRIBUTE_TIMESTAMP,
                    ATTRIBUTE_TIMESTAMP_WITH_TZ,
                    ATTRIBUTE_OS_VERSION,
                    ATTRIBUTE_PAGE_VIEW_DURATION,
                    ATTRIBUTE_USER_IS_SIGNED_IN
            )
        }
    }

}
