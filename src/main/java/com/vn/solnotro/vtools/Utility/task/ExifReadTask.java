/*
 * Reads GPS position and image direction from the EXIF data of local image files on a worker
 * thread and returns one item per geotagged image. It runs in one of two modes: a list of URIs
 * given to the constructor, or, only when that list is null, a single URI set with setSingleUri
 * together with a position set with setIndex. The setters must be called before execute, because
 * doInBackground and onPostExecute read the fields. The addToMap and zoomAfter flags play no part
 * in reading and are only passed through to the listener with the results.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.exifinterface.media.ExifInterface;

import com.vn.solnotro.vtools.Layer.Exif.ExifItem;

import java.io.File;
import java.util.ArrayList;

public class ExifReadTask extends AsyncTask<Void, Void, Void> {

    private final ArrayList<Uri> uris;
    private final ArrayList<ExifItem> items;
    private final ExifReadListener listener;

    private Uri singleUri;
    /**
     * Zero-based position of the single URI; with the default -1, the item gets index 0 and
     * priority -1.
     */
    private int index;
    private boolean addToMap;
    private boolean zoomAfter;

    public ExifReadTask(ArrayList<Uri> uris, ExifReadListener listener) {
        this.uris = uris;
        this.listener = listener;

        items = new ArrayList<>();
        singleUri = null;
        index = -1;
        addToMap = true;
        zoomAfter = false;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A non-null list wins, so a URI set with setSingleUri is ignored in that case.
        if (uris != null) {
            for (int i = 0; i < uris.size(); i++) {
                Uri original = uris.get(i);
                // Only the URI path is used, so a URI whose path is not an existing file path
                // yields no item.
                String path = original.getPath();
                if (path != null) {
                    File image = new File(path);
                    if (image.exists()) {
                        try {
                            ExifInterface exif = new ExifInterface(image);
                            double[] location = exif.getLatLong();
                            // Images without a GPS position are skipped and add nothing to items.
                            if (location != null) {
                                ExifItem item = new ExifItem(original, location[0], location[1]);
                                String direction = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION);
                                if (direction != null) {
                                    try {
                                        // Direction is stored as a rational "numerator/denominator"
                                        String[] split = direction.split(",")[0].split("/");
                                        if (split.length >= 2) {
                                            // Whole-number division truncates, e.g. "1234/10"
                                            // gives 123 and "90/1" gives 90. A zero denominator
                                            // throws; the exception is caught and the direction
                                            // stays unset.
                                            item.setDirection(Integer.parseInt(split[0]) / Integer.parseInt(split[1]));
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                // For three URIs, the items get indexes 1, 2, 3 and priorities 3,
                                // 2, 1, so earlier images rank higher. A skipped image still uses
                                // up its number.
                                item.setIndex(i + 1);
                                item.setPriority(uris.size() - i);
                                items.add(item);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (singleUri != null) {
            String path = singleUri.getPath();
            if (path != null) {
                File image = new File(path);
                if (image.exists()) {
                    try {
                        ExifInterface exif = new ExifInterface(image);
                        double[] location = exif.getLatLong();
                        if (location != null) {
                            ExifItem item = new ExifItem(singleUri, location[0], location[1]);
                            String direction = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION);
                            if (direction != null) {
                                try {
                                    String[] split = direction.split(",")[0].split("/");
                                    if (split.length >= 2) {
                                        item.setDirection(Integer.parseInt(split[0]) / Integer.parseInt(split[1]));
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            // index is zero-based, so setIndex(4) gives display index 5 and
                            // priority 4. This differs from list mode, where priority counts down
                            // from the list size.
                            item.setIndex(index + 1);
                            item.setPriority(index);
                            items.add(item);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Called even when no item was produced, in which case the list is empty.
        if (listener != null) listener.onExifReadFinished(items, addToMap, zoomAfter);
    }

    public void setZoomAfter(boolean afterEnable) {
        zoomAfter = afterEnable;
    }

    public void setIndex(int number) {
        index = number;
    }

    public void setAddToMap(boolean addEnable) {
        addToMap = addEnable;
    }

    public void setSingleUri(Uri single) {
        singleUri = single;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) listener.onExifReadStarted();
    }

    public interface ExifReadListener {
        void onExifReadStarted();
        void onExifReadFinished(ArrayList<ExifItem> items, boolean addCurrent, boolean zoomCurrent);
    }
}
