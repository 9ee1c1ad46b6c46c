// Stand-in for TedBottomPicker (gun0912.tedbottompicker), not the original library: a bottom sheet
// with a grid of the images (jpg, jpeg, png, webp; newest first) found in the device's DCIM and
// Pictures folders. A tap selects or deselects an image; done returns the selected Uris.
package gun0912.tedbottompicker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TedBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public interface OnMultiImageSelectedListener {
        void onImagesSelected(List<Uri> uriList);
    }

    public interface OnErrorListener {
        void onError(String message);
    }

    public interface ImageProvider {
        void onProvideImage(ImageView imageView, Uri imageUri);
    }

    TedBottomPicker picker;
    OnMultiImageSelectedListener listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (picker.showTitle) {
            TextView title = new TextView(context);
            title.setText(picker.title);
            title.setTextSize(16);
            title.setPadding(pad * 2, pad * 2, pad * 2, pad);
            root.addView(title);
        }
        RecyclerView grid = new RecyclerView(context);
        grid.setLayoutManager(new GridLayoutManager(context, 3));
        if (picker.includeEdgeSpacing) grid.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        grid.setAdapter(new ImageAdapter(images(), pad / 4));
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(context);
        done.setText(picker.completeButtonText);
        done.setOnClickListener(v -> complete());
        root.addView(done);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (picker.peekHeight > 0 && getDialog() instanceof BottomSheetDialog) {
            ((BottomSheetDialog) getDialog()).getBehavior().setPeekHeight(picker.peekHeight);
        }
    }

    private void complete() {
        if (picker.selectedUriList.isEmpty()) {
            if (picker.onErrorListener != null && picker.emptySelectionText != 0) {
                picker.onErrorListener.onError(getString(picker.emptySelectionText));
            }
            return;
        }
        listener.onImagesSelected(new ArrayList<>(picker.selectedUriList));
        dismiss();
    }

    /**
     * Unlike TedBottomPicker, which reads its images through MediaStore ordered by date added,
     * this stub walks the DCIM and Pictures folders itself, keeps only jpg, jpeg, png and webp
     * files, orders them by last-modified time and stops at previewMaxCount.
     */
    private List<Uri> images() {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<Uri> uris = new ArrayList<>();
        for (File file : files.subList(0, Math.min(files.size(), picker.previewMaxCount))) {
            uris.add(Uri.fromFile(file));
        }
        return uris;
    }

    private static void collect(File folder, List<File> into) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                collect(file, into);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp")) {
                into.add(file);
            }
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Uri> uris;
        private final int spacing;

        ImageAdapter(List<Uri> uris, int spacing) {
            this.uris = uris;
            this.spacing = spacing;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : ViewGroup.LayoutParams.WRAP_CONTENT;
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            cell.setPadding(spacing, spacing, spacing, spacing);
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView mark = new ImageView(parent.getContext());
            mark.setImageDrawable(picker.deSelectIcon);
            cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Uri uri = uris.get(position);
            FrameLayout cell = (FrameLayout) holder.itemView;
            ImageView image = (ImageView) cell.getChildAt(0);
            if (picker.imageProvider != null) {
                picker.imageProvider.onProvideImage(image, uri);
            } else {
                image.setImageURI(uri);
            }
            View mark = cell.getChildAt(1);
            mark.setVisibility(picker.selectedUriList.contains(uri) ? View.VISIBLE : View.GONE);
            cell.setOnClickListener(v -> {
                if (!picker.selectedUriList.remove(uri)) picker.selectedUriList.add(uri);
                mark.setVisibility(picker.selectedUriList.contains(uri) ? View.VISIBLE : View.GONE);
            });
        }

        @Override
        public int getItemCount() {
            return uris.size();
        }
    }
}
