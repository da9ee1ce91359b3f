/*
 * Holds one issue row as read from the library database and ships it between Android components as
 * a Parcelable. The constructor and the Parcel constructor both fill the same final fields, so an
 * instance never changes after it is built. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, because Parcel data carries no field names. The getters serve the
 * CatalogEntry view of the issue, while the public fields give callers the purchase, encryption
 * and processing data directly.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.maggio.library.catalog.CatalogEntry;
import fi.selbenix.richiekit.IntSize;

import java.util.Arrays;

/**
 * Instances are immutable, but subscriptionProductIdentifiers is a stored array reference, so its
 * contents can still be changed through the public field.
 */
public class DatabaseIssue implements Parcelable, CatalogEntry {

    /**
     * Android uses this static CREATOR to rebuild issues from a Parcel, including whole arrays of
     * them through newArray.
     */
    public static final Creator<DatabaseIssue> CREATOR = new Creator<DatabaseIssue>() {
        @Override
        public DatabaseIssue createFromParcel(Parcel in) {
            return new DatabaseIssue(in);
        }

        @Override
        public DatabaseIssue[] newArray(int size) {
            return new DatabaseIssue[size];
        }
    };

    /**
     * Content URI of this issue's row; callers pass it to the downloader and the contract helpers
     * when deleting an issue.
     */
    public final Uri uri;

    private final String mGuid;

    public final String id;
    public final String encryptionIv;

    /**
     * Processing state as stored in the database; it can be cleared through
     * LibraryContract.RemoteIssues.clearProcessState.
     */
    public final String processState;

    private final String mPublishDate;
    private final String mProductTag;

    public final String singleProductIdentifier;
    public final String bundleProductIdentifier;
    public final String[] subscriptionProductIdentifiers;
    public final String purchasesDescription;

    private final String mProductName;
    private final String mName;
    private final String mDescription;

    private final String mCoverImageUrl;
    private final IntSize mCoverImageSize;

    public DatabaseIssue(
            Uri uri,
            String guid,
            String id,
            String encryptionIv,
            String processState,
            String publishDate,
            String productTag,
            String singleProductIdentifier,
            String bundleProductIdentifier,
            String[] subscriptionProductIdentifiers,
            String purchasesDescription,
            String productName,
            String name,
            String description,
            String coverImageUrl,
            IntSize coverImageSize) {
        this.uri = uri;

        this.mGuid = guid;

        this.id = id;
        this.encryptionIv = encryptionIv;

        this.processState = processState;

        this.mPublishDate = publishDate;
        this.mProductTag = productTag;

        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;

        this.mProductName = productName;
        this.mName = name;
        this.mDescription = description;

        this.mCoverImageUrl = coverImageUrl;
        this.mCoverImageSize = coverImageSize;
    }

    /**
     * Only the IV is checked, so any non-null IV counts as having keys.
     */
    public boolean hasEncryptionKeys() {
        return encryptionIv != null;
    }

    /**
     * True when at least one of the three purchase identifiers is present; a non-null but empty
     * subscription array still counts as present.
     */
    public boolean containsIapProducts() {
        return this.singleProductIdentifier != null ||
                this.bundleProductIdentifier != null ||
                this.subscriptionProductIdentifiers != null;
    }

    @Override
    public String toString() {
        return "DatabaseIssue{" +
                "uri=" + uri +
                ", guid='" + mGuid + '\'' +
                ", encryptionIv='" + encryptionIv + '\'' +
                ", processState='" + processState + '\'' +
                ", publishDate='" + mPublishDate + '\'' +
                ", productTag='" + mProductTag + '\'' +
                ", singleProductIdentifier='" + singleProductIdentifier + '\'' +
                ", bundleProductIdentifier='" + bundleProductIdentifier + '\'' +
                ", subscriptionProductIdentifiers=" + Arrays.toString(subscriptionProductIdentifiers) +
                ", purchasesDescription='" + purchasesDescription + '\'' +
                ", productName='" + mProductName + '\'' +
                ", name='" + mName + '\'' +
                ", description='" + mDescription + '\'' +
                ", coverImageUrl='" + mCoverImageUrl + '\'' +
                ", coverImageSize=" + mCoverImageSize +
                '}';
    }

    /**
     * Reads must follow the exact order used in writeToParcel: Uri, eleven strings in turn, then
     * the IntSize. Moving one line on either side shifts every later value into the wrong field.
     */
    protected DatabaseIssue(Parcel in) {
        // readValue is used instead of readString because the Uri is written with writeValue,
        // which records the value's type and also allows null.
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        mGuid = in.readString();
        id = in.readString();
        encryptionIv = in.readString();
        processState = in.readString();
        mPublishDate = in.readString();
        mProductTag = in.readString();
        singleProductIdentifier = in.readString();
        bundleProductIdentifier = in.readString();
        // Pairs with writeStringArray, so a null array is read back as null rather than as an
        // empty array.
        subscriptionProductIdentifiers = in.createStringArray();
        purchasesDescription = in.readString();
        mProductName = in.readString();
        mName = in.readString();
        mDescription = in.readString();
        mCoverImageUrl = in.readString();
        // IntSize goes through writeValue and readValue, so it must be a type that Parcel's
        // generic value writer can handle.
        mCoverImageSize = (IntSize) in.readValue(IntSize.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: any field added here must be read back at the same
        // point there.
        dest.writeValue(uri);
        dest.writeString(mGuid);
        dest.writeString(id);
        dest.writeString(encryptionIv);
        dest.writeString(processState);
        dest.writeString(mPublishDate);
        dest.writeString(mProductTag);
        dest.writeString(singleProductIdentifier);
        dest.writeString(bundleProductIdentifier);
        dest.writeStringArray(subscriptionProductIdentifiers);
        dest.writeString(purchasesDescription);
        dest.writeString(mProductName);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mCoverImageUrl);
        dest.writeValue(mCoverImageSize);
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getPublishDate() {
        return mPublishDate;
    }

    @Override
    public String getProductName() {
        return mProductName;
    }

    @Override
    public String getProductTag() {
        return mProductTag;
    }

    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mCoverImageSize;
    }

}
