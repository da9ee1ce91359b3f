package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.maggio.reader.model.Issue.Orientation;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Spread represents one or two pages together.
 */
public class Spread extends BaseModel {

	private Page mLeftPage;
	private Page mRightPage;

	private int mIndexInIssue;
	private Orientation mForcedPageOrientation = Orientation.INVALID;
	private Issue mIssue;

	public Spread() {
		super();
	}

	/**
	 * Both pages are optional here, but "indexInIssue" is not: getInt throws JSONException when it
	 * is missing or not a number.
	 */
	public Spread(JSONObject dictionary) throws JSONParsingException, JSONException {
		super(dictionary);

		if (dictionary.has("leftPage")) {
			setLeftPage(new Page(dictionary.getJSONObject("leftPage")));
		}

		if (dictionary.has("rightPage")) {
			setRightPage(new Page(dictionary.getJSONObject("rightPage")));
		}

		if (dictionary.has("forcedPageOrientation")) {
			mForcedPageOrientation = Orientation.fromInt(dictionary.getInt("forcedPageOrientation"));
		}

		mIndexInIssue = dictionary.getInt("indexInIssue");
	}

	@Override protected JSONObject jsonRepresentationInternal() throws JSONException {
		JSONObject dictionary = super.jsonRepresentationInternal();

		if (getLeftPage() != null) {
			dictionary.put("leftPage", getLeftPage().jsonRepresentation());
		}

		if (getRightPage() != null) {
			dictionary.put("rightPage", getRightPage().jsonRepresentation());
		}

		if (hasForcedPageOrientation()) {
			dictionary.put("forcedPageOrientation", getForcedPageOrientation().toInt());
		}

		dictionary.put("indexInIssue", mIndexInIssue);

		return dictionary;
	}

	/**
	 * Runs the post-parse step on each page that is present; a spread without one side skips it.
	 */
	@Override protected void awakeFromJSONRepresentation(JSONObject dictionary) {
		super.awakeFromJSONRepresentation(dictionary);

		if (getLeftPage() != null) {
			getLeftPage().awakeFromJSONRepresentation();
		}

		if (getRightPage() != null) {
			getRightPage().awakeFromJSONRepresentation();
		}
	}

	/**
	 * A spread is rejected when "leftPage" and "rightPage" are both absent or JSON null; one page
	 * on either side is enough.
	 */
	@Override protected boolean isValidJSON(JSONObject dictionary) throws JSONParsingException {
		boolean valid = super.isValidJSON(dictionary);
		if (!valid) {
			// done
		} else if (dictionary.isNull("leftPage") && dictionary.isNull("rightPage")) {
			Log.error("Dictionary is missing keys 'leftPage' and/or 'rightPage', json: '" + dictionary + "'.");
			valid = false;
		}

		return valid;
	}

	@Override protected ArrayList<String> requiredJSONKeys() {
		ArrayList<String> requiredKeys = super.requiredJSONKeys();
		requiredKeys.add("indexInIssue");
		return requiredKeys;
	}

	@Override public String toString() {
		return
			"Spread@" + Integer.toHexString(super.hashCode())
			+ "{ indexInIssue=" + mIndexInIssue
			+ ", leftPage=" + (mLeftPage != null ? mLeftPage.getIndexInIssue() : "none")
			+ ", rightPage=" + (mRightPage != null ? mRightPage.getIndexInIssue() : "none")
			+ (hasForcedPageOrientation() ? ", forcedPageOrientation=" + mForcedPageOrientation : "")
			+ " }";
	}

	public Page getLeftPage() {
		return mLeftPage;
	}

	/**
	 * The page must not be null, because the setter also points the page back at this spread. The
	 * same holds for setRightPage.
	 */
	public void setLeftPage(Page page) {
		mLeftPage = page;
		mLeftPage.setSpread(this);
	}

	public Page getRightPage() {
		return mRightPage;
	}

	public void setRightPage(Page page) {
		mRightPage = page;
		mRightPage.setSpread(this);
	}

	public int getIndexInIssue() {
		return mIndexInIssue;
	}

	public void setIndexInIssue(int indexInIssue) {
		mIndexInIssue = indexInIssue;
	}

	/**
	 * Returns the forced page orientation if one exists. If no forced
	 * orientation exists then Orientation.INVALID is returned instead.
	 */
	public Orientation getForcedPageOrientation() {
		return mForcedPageOrientation;
	}

	public void setForcedPageOrientation(Orientation forcedPageOrientation) {
		mForcedPageOrientation = forcedPageOrientation;
	}

	/**
	 * Where hasForcedPageOrientation() returns true, the Page images are
	 * scaled using the forced page orientation instead of the requested one.
	 */
	public boolean hasForcedPageOrientation() {
		return mForcedPageOrientation != Orientation.INVALID;
	}

	public Issue getIssue() {
		return mIssue;
	}

	public void setIssue(Issue issue) {
		mIssue = issue;
	}

	/**
	 * Returns the number of pages inside this spread.
	 * This method may throw an IllegalStateException if the pages are
	 * missing.
	 * @return the page count of this spread.
	 */
	public int getPageCount() {
		// An empty spread throws here, while getFirstPage, getLastPage and getPages return null or
		// an empty list instead.
		int numPages = 0;
		if (mLeftPage != null) {
			numPages++;
		}

		if (mRightPage != null) {
			numPages++;
		}

		if (numPages == 0) {
			throw new IllegalStateException("Spread doesn't have pages '" + this + "'");
		}

		return numPages;
	}

	/**
	 * Returns the "first page" inside this spread.
	 * This method may return null if there's no pages inside
	 * this spread.
	 * @return the first page in this spread if one exists.
	 */
	public Page getFirstPage() {
		if (mLeftPage != null) {
			return mLeftPage;
		} else if (mRightPage != null) {
			return mRightPage;
		} else {
			return null;
		}
	}

	/**
	 * Returns the "last page" inside this spread.
	 * This method may return null if there's no pages inside
	 * this spread.
	 * @return the last page in this spread if one exists.
	 */
	public Page getLastPage() {
		if (mRightPage != null) {
			return mRightPage;
		} else if (mLeftPage != null) {
			return mLeftPage;
		} else {
			return null;
		}
	}

	/**
	 * Returns a list of pages in this spread.
	 * This method may return an empty list if there's no pages inside
	 * this spread.
	 * @return a list of pages in this spread if any exists.
	 */
	public ArrayList<Page> getPages() {
		ArrayList<Page> pages = new ArrayList<Page>();
		if (mLeftPage != null) {
			pages.add(mLeftPage);
		}

		if (mRightPage != null) {
			pages.add(mRightPage);
		}

		return pages;
	}

	/**
	 * Returns true if this spread is a single fullscreen page with a landscape
	 * page orientation in an issue that uses spread layout, so its thumbnails
	 * should use a landscape layout.
	 */
	public boolean getShouldUseLandscapeLayoutForThumbnails() {
		// getPageCount is checked first, so getFirstPage below is never null. It still throws on a
		// spread with no pages.
		boolean useLandscapeSpreadMode = false;

		if (mIssue == null) {
			Log.error("Issue is missing");
		} else if (getPageCount() == 1 &&
				   getIssue().usesSpreadLayout() &&
				   getFirstPage().wantsFullscreenLayout() &&
				   getFirstPage().hasPageOrientationForOrientation(Orientation.LANDSCAPE)) {
			useLandscapeSpreadMode = true;
		}
		return useLandscapeSpreadMode;
	}

	/**
	 * Calculates the frame of the given page within the given bounding size
	 * using the provided orientation. The resulting frame is centered vertically
	 * within the bounding size.
	 *
	 * requestedPage - the page to calculate the frame for.
	 * boundingSize - the bounding size of available area to calculate the scaled image area for.
	 * spreadOrientation - the orientation of the spread; a forced page orientation overrides it for scaling.
	 * centerSpreadMidPoint - in spread layout, whether a single page is placed on its half of the spread.
	 * forceOnePageLayout - lay out the requested page alone, centered horizontally.
	 * canUpscale - allow calculating drawn page frame that is bigger than the page image
	 * canSwitchToAdPageLandscapeThumbnail - allow landscape layout for fullscreen page thumbnails
	 */
	public Rect frameForPage(final Page requestedPage,
							 final Size boundingSize,
							 Orientation spreadOrientation,
							 boolean centerSpreadMidPoint,
							 boolean forceOnePageLayout,
							 boolean canUpscale,
							 boolean canSwitchToAdPageLandscapeThumbnail) {
		// A forced page orientation overrides the requested one for scaling. The spread
		// orientation is still used to look up the screen width below.
		Orientation pageOrientation = spreadOrientation;
		if (hasForcedPageOrientation()) {
			pageOrientation = getForcedPageOrientation();
		}

		Rect drawnFrame = new Rect();

		if (getPageCount() == 1 || forceOnePageLayout) {
			float screenWidthForReferenceOrientation = getIssue().getScreenSizeForOrientation(spreadOrientation).width;
			// A bounding width under half the screen width is treated as thumbnail rendering. For
			// example, a 2048 wide screen with a 900 wide bounding size counts.
			boolean boundingSizeIsMatchingForThumbnailRendering = boundingSize.width < screenWidthForReferenceOrientation / 2.f;
			boolean useSpreadModeForcedLandscapeAds = canSwitchToAdPageLandscapeThumbnail && boundingSizeIsMatchingForThumbnailRendering && getShouldUseLandscapeLayoutForThumbnails();
			if (useSpreadModeForcedLandscapeAds) {
				pageOrientation = Orientation.LANDSCAPE;
			}

			Size pageBoundingSize = boundingSize.copy();

			// A regular single page in spread layout gets half the width, for example 1000 becomes
			// 500. Fullscreen pages and forced-landscape ads keep the full width.
			if (centerSpreadMidPoint && getIssue().usesSpreadLayout() && !useSpreadModeForcedLandscapeAds && !getFirstPage().wantsFullscreenLayout()) {
				// A regular page only takes its half of the spread
				pageBoundingSize.width = (int) (pageBoundingSize.width / 2.0);
			}

			Size scaledPageSize;
			if (requestedPage.wantsFullscreenLayout()) {
				// A fullscreen page ignores the image aspect: it fills the width and is one pixel
				// shorter than the bounding height.
				scaledPageSize = new Size(pageBoundingSize.width, pageBoundingSize.height - 1.0f);
			} else {
				scaledPageSize = requestedPage.scaledImageSize(pageBoundingSize, pageOrientation, canUpscale);
			}

			drawnFrame.left = 0;
			drawnFrame.top = 0;
			drawnFrame.right = (int) scaledPageSize.width;
			drawnFrame.bottom = (int) scaledPageSize.height;

			if (getIssue().usesSpreadLayout()) {
				boolean forcePageCentered = useSpreadModeForcedLandscapeAds || requestedPage.wantsFullscreenLayout();
				if (forcePageCentered) {
					drawnFrame.offsetTo((int) ((boundingSize.width - scaledPageSize.width) / 2.0), 0);
				} else {
					// Otherwise the left page ends at the spread middle and the right page starts
					// there. With a bounding width of 1000 (half 500) and a 400 wide page, the
					// left page starts at x=100 and the right page at x=500.
					if (forceOnePageLayout) {
						drawnFrame.offsetTo((int) ((boundingSize.width - scaledPageSize.width) / 2.0), 0);
					} else {
						// Align against the middle of the spread instead.
						drawnFrame.offsetTo((int) (requestedPage == getLeftPage() ? pageBoundingSize.width - scaledPageSize.width : pageBoundingSize.width), 0);
					}
				}
			} else {
				drawnFrame.offsetTo((int) ((boundingSize.width - scaledPageSize.width) / 2.0), 0);
			}
		} else {
			// The two-page path is reached only when forceOnePageLayout is false, and it requires
			// centerSpreadMidPoint.
			Assertions.assertTrue(centerSpreadMidPoint);
			Rect leftDrawnFrame = new Rect();
			Rect rightDrawnFrame = new Rect();
			combinedFrameOfPages(boundingSize, pageOrientation, canUpscale, getLeftPage(), getRightPage(), leftDrawnFrame, rightDrawnFrame);
			// Pages are matched by identity; any page other than the left one gets the right
			// frame.
			if (requestedPage == getLeftPage()) {
				drawnFrame = leftDrawnFrame;
			} else {
				drawnFrame = rightDrawnFrame;
			}
		}

		// Center also within vertical space at last
		drawnFrame.offsetTo(drawnFrame.left, (int) ((boundingSize.height - drawnFrame.height()) / 2.0));

		return drawnFrame;
	}

	/**
	 * For a given bounding size, calculates a rect matching the spread frame
	 * that encompasses its pages using pixel coordinates.
	 */
	public Rect frameForBoundingSize(Size boundingSize, Orientation spreadOrientation) {
		// Requires a positive bounding size, a valid orientation and an attached issue.
		Assertions.assertTrue(boundingSize.width > 0.f && boundingSize.height > 0.f);
		Assertions.assertTrue(spreadOrientation.isValid());
		Assertions.assertTrue(getIssue() != null);

		Rect spreadFrame;

		if (getPageCount() == 1) {
			Page page = getFirstPage();
			Orientation pageOrientationHint = spreadOrientation;
			if (hasForcedPageOrientation()) {
				pageOrientationHint = getForcedPageOrientation();
			}

			// Passing the same page as both left and right makes the frame span two page-widths. A
			// forced-orientation single page then occupies a full spread.
			if (hasForcedPageOrientation() && getIssue().usesSpreadLayout()) {
				spreadFrame = combinedFrameOfPages(boundingSize, pageOrientationHint, true, page, page, null, null);
			} else {
				// centerSpreadMidPoint is false, so the single page is not confined to half
				// the width.
				spreadFrame = frameForPage(page, boundingSize, pageOrientationHint, false, false, true, true);
			}
		} else {
			Assertions.assertTrue(getIssue().usesSpreadLayout());
			Assertions.assertTrue(getLeftPage() != null);
			Assertions.assertTrue(getRightPage() != null);

			Orientation pageOrientationHint = spreadOrientation;
			if (hasForcedPageOrientation()) {
				pageOrientationHint = getForcedPageOrientation();
			}

			spreadFrame = combinedFrameOfPages(boundingSize, pageOrientationHint, true, getLeftPage(), getRightPage(), null, null);
		}

		Assertions.assertTrue(spreadFrame.width() > 0 && spreadFrame.width() <= boundingSize.width);
		Assertions.assertTrue(spreadFrame.height() > 0 && spreadFrame.height() <= boundingSize.height);

		// An even width gives each half a whole number of pixels. For example, 1001 becomes 1002
		// when the bounding width is at least 1002.
		if (getPageCount() == 2) {
			// Make the width of a two-page spread divisible by two.
			double adjustedSpreadWidth = Math.ceil(spreadFrame.width() / 2.0) * 2.0;
			if (boundingSize.width >= adjustedSpreadWidth) {
				// Round the width up when it fits
				spreadFrame.right = (int) (spreadFrame.left + adjustedSpreadWidth);
			} else {
				// Otherwise round the width down
				spreadFrame.right = (int) (Math.floor(spreadFrame.width() / 2.0) * 2.0);
			}
		}

		return spreadFrame;
	}

	/**
	 * @return Returns the size of a single page image from this Spread when
	 * it is scaled into the area this Spread occupies inside a grid cell for
	 * the specific Orientation.
	 */
	public Size gridThumbnailSizeForPage(Page page, Orientation orientation) {
		// Requires an attached issue that supports at least one orientation.
		Assertions.assertTrue(getIssue() != null);
		Assertions.assertTrue(getIssue().supportsPortrait() || getIssue().supportsLandscape());

		Size boundingRectSize = getIssue().boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
		Size spreadRectSize = Size.sizeFromRect(frameForBoundingSize(boundingRectSize, orientation));
		Assertions.assertTrue(spreadRectSize.width <= boundingRectSize.width);
		Assertions.assertTrue(spreadRectSize.height <= boundingRectSize.height);

		// Put the frameForPage inside an area within which it just needs to
		// respect the maximum width of boundingRectSize, but using the already
		// determined spreadRectSize's height value, since that is the height
		// we are going to use in the end to center the page in.
		Size boundingSizeForPage = new Size(boundingRectSize.width, spreadRectSize.height);

		// The landscape thumbnail switch is off here, so the page keeps its normal thumbnail
		// layout.
		return Size.sizeFromRect(frameForPage(page, boundingSizeForPage, orientation, true, false, true, false));
	}

	/**
	 * @return A list of all image sizes that are required for the page of
	 *         this spread in the specific Orientation, or null if the issue
	 *         is missing.
	 */
	public ArrayList<Size> allImageSizes(Page requestedPage, Orientation orientation) {
		// Returns null when the issue is missing; the assertions below run before that check.
		Issue issue = getIssue();
		ArrayList<Size> allSizes = null;

		Assertions.assertTrue(orientation.isValid());
		// requestedPage must be one of this spread's pages.
		Assertions.assertTrue(getPages().contains(requestedPage));

		if (issue == null) {
			Log.warn("Issue is null.");
		} else {
			Assertions.assertTrue(issue.supportsPortrait() || issue.supportsLandscape());

			Size imageSize = issue.getScreenSizeForOrientation(orientation);
			float screenWidth = imageSize.width;

			// In spread layout, a supported orientation doubles the width to fit two pages. For
			// example, a 1024 wide screen gives a 2048 wide spread.
			if (issue.usesSpreadLayout() && issue.supportsOrientation(orientation)) {
				screenWidth *= 2.0f;
			}

			// Calculate the area within which both pages would scale into
			// if they were both put into a "spread".
			Rect spreadRect = frameForBoundingSize(new Size(screenWidth, imageSize.height), orientation);
			Size boundingRectSize = new Size(screenWidth, spreadRect.height());

			// Calculate the size of this single requested page if it would have been scaled
			// down with the entire "spread" rendered as a fullscreen view.
			Size singleFullscreenSize = Size.sizeFromRect(frameForPage(requestedPage, boundingRectSize, orientation, true, false, true, false));

			// Calculate the size of this single requested page when it is
			// scaled down inside a grid cell.
			Size singleGridSize = gridThumbnailSizeForPage(requestedPage, orientation);

			// The list starts as [fullscreen, grid]. An other-orientation grid size is inserted at
			// index 1, and a landscape grid size may be appended.
			allSizes = new ArrayList<>();
			allSizes.add(singleFullscreenSize);
			allSizes.add(singleGridSize);

			if (issue.usesSpreadLayout()) {
				if (issue.supportsOrientation(orientation)) {
					Orientation otherOrientation = orientation.getOtherOrientation();

					// A grid size in the other orientation is added only when the page has no page
					// orientation of its own for it.
					if (!requestedPage.hasPageOrientationForOrientation(otherOrientation)) {
						// Grid thumbnail size for the same page in the other orientation
						Size otherSingleGridSize = gridThumbnailSizeForPage(requestedPage, otherOrientation);
						allSizes.add(1, otherSingleGridSize);
					}
				} else if (getShouldUseLandscapeLayoutForThumbnails()) {
					// Landscape thumbnail size for a fullscreen page shown in the portrait grid.

					Orientation otherOrientation = orientation.getOtherOrientation();
					// This branch is reached only for an orientation the spread-layout issue does
					// not support. The assertions require that orientation to be landscape.
					Assertions.assertTrue(otherOrientation == Orientation.PORTRAIT);
					Assertions.assertTrue(orientation == Orientation.LANDSCAPE);

					Size boundingRectSizeForPortrait = issue.boundingSizeForSpreadGridThumbnailsInOrientation(otherOrientation);
					// The portrait grid bounding size is laid out with the landscape orientation.
					Size spreadSizeForPortrait = Size.sizeFromRect(frameForBoundingSize(boundingRectSizeForPortrait, orientation));
					// Upscaling is off, so this size never exceeds the scaled image size.
					Size singleLandscapeGridSize = Size.sizeFromRect(frameForPage(requestedPage, new Size(boundingRectSizeForPortrait.width, spreadSizeForPortrait.height), orientation, true, false, false, false));
					allSizes.add(singleLandscapeGridSize);
				}
			}
		}

		return allSizes;
	}

	/**
	 * Each page gets half the bounding width, truncated, and is centered vertically. The left page
	 * is right-aligned to that half, and the right page starts at the left page's right edge. For
	 * example, bounding 1000x800 with a 400x600 left page puts it at x 100..500, y 100. A 450 wide
	 * right page then spans 500..950. Returns the union; either out rect may be null.
	 */
	private Rect combinedFrameOfPages(Size boundingSize, Orientation pageOrientation, boolean canUpscale, Page leftPage, Page rightPage, Rect outLeftPageFrame, Rect outRightPageFrame) {
		Size singlePageBoundingSize = boundingSize.copy();
		singlePageBoundingSize.width = (int) (singlePageBoundingSize.width / 2.0);

		Rect leftPageBoundingFrame = new Rect();
		Rect rightPageBoundingFrame = new Rect();

		Size leftPageSize = leftPage.scaledImageSize(singlePageBoundingSize, pageOrientation, canUpscale);
		leftPageBoundingFrame.right = (int) leftPageSize.width;
		leftPageBoundingFrame.bottom = (int) leftPageSize.height;
		leftPageBoundingFrame.offsetTo((int) (singlePageBoundingSize.width - leftPageBoundingFrame.width()), (int) ((boundingSize.height - leftPageBoundingFrame.height()) / 2.0));

		Size rightPageSize = rightPage.scaledImageSize(singlePageBoundingSize, pageOrientation, canUpscale);
		rightPageBoundingFrame.right = (int) rightPageSize.width;
		rightPageBoundingFrame.bottom = (int) rightPageSize.height;
		rightPageBoundingFrame.offsetTo(leftPageBoundingFrame.right, (int) ((boundingSize.height - rightPageBoundingFrame.height()) / 2.0));

		Rect drawnFrame = new Rect(leftPageBoundingFrame);
		drawnFrame.union(rightPageBoundingFrame);

		if (outLeftPageFrame != null) {
			outLeftPageFrame.set(leftPageBoundingFrame);
		}
		if (outRightPageFrame != null) {
			outRightPageFrame.set(rightPageBoundingFrame);
		}

		return drawnFrame;
	}
}
