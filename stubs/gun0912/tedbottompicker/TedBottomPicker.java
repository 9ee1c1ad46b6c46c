// Stand-in for TedBottomPicker (gun0912.tedbottompicker), not the original library: the builder of
// a TedBottomSheetDialogFragment. The gallery and camera tiles (which hand on to another app or to
// the camera) are not offered, so their settings are not kept.
package gun0912.tedbottompicker;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class TedBottomPicker {
    final FragmentActivity activity;
    boolean showTitle;
    String title;
    int completeButtonText = android.R.string.ok;
    int emptySelectionText;
    final ArrayList<Uri> selectedUriList = new ArrayList<>();
    Drawable deSelectIcon;
    int previewMaxCount = 25;
    boolean includeEdgeSpacing;
    int peekHeight;
    TedBottomSheetDialogFragment.ImageProvider imageProvider;
    TedBottomSheetDialogFragment.OnErrorListener onErrorListener;

    private TedBottomPicker(FragmentActivity activity) {
        this.activity = activity;
    }

    public static TedBottomPicker with(FragmentActivity activity) {
        return new TedBottomPicker(activity);
    }

    public TedBottomPicker showTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public TedBottomPicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public TedBottomPicker setCompleteButtonText(int textRes) {
        completeButtonText = textRes;
        return this;
    }

    /** Text reported to the error listener when done is pressed with nothing selected. */
    public TedBottomPicker setEmptySelectionText(int textRes) {
        emptySelectionText = textRes;
        return this;
    }

    public TedBottomPicker setSelectedUriList(List<Uri> uris) {
        selectedUriList.clear();
        selectedUriList.addAll(uris);
        return this;
    }

    public TedBottomPicker setDeSelectIcon(Drawable icon) {
        deSelectIcon = icon;
        return this;
    }

    public TedBottomPicker setGalleryTile(Drawable icon) {
        return this;
    }

    public TedBottomPicker setGalleryTileBackgroundResId(int colorRes) {
        return this;
    }

    public TedBottomPicker setCameraTile(Drawable icon) {
        return this;
    }

    public TedBottomPicker setCameraTileBackgroundResId(int colorRes) {
        return this;
    }

    /** Largest number of images listed. */
    public TedBottomPicker setPreviewMaxCount(int count) {
        previewMaxCount = count;
        return this;
    }

    public TedBottomPicker setIncludeEdgeSpacing(boolean include) {
        includeEdgeSpacing = include;
        return this;
    }

    /** Height in pixels that the sheet opens to. */
    public TedBottomPicker setPeekHeight(int height) {
        peekHeight = height;
        return this;
    }

    public TedBottomPicker setImageProvider(TedBottomSheetDialogFragment.ImageProvider provider) {
        imageProvider = provider;
        return this;
    }

    public TedBottomPicker setOnErrorListener(TedBottomSheetDialogFragment.OnErrorListener listener) {
        onErrorListener = listener;
        return this;
    }

    /**
     * The sheet is shown at once here. The library first asks for the storage permission, and for
     * the camera permission when the camera tile is used, and shows the sheet only once that
     * permission is granted.
     */
    public void showMultiImage(TedBottomSheetDialogFragment.OnMultiImageSelectedListener listener) {
        TedBottomSheetDialogFragment fragment = new TedBottomSheetDialogFragment();
        fragment.picker = this;
        fragment.listener = listener;
        fragment.show(activity.getSupportFragmentManager(), "TedBottomPicker");
    }
}
