/*
 * Handles EXIF reading on the main screen. When reading starts, it shows a wait dialog. When
 * reading ends, it dismisses the dialog, makes both EXIF layers visible and starts a
 * marker-drawing task that zooms to the result.
 */
package com.vn.solnotro.vtools;

import android.os.AsyncTask;

import com.vn.solnotro.vtools.Layer.Exif.ExifItem;
import com.vn.solnotro.vtools.Utility.task.ExifReadTask;
import com.vn.solnotro.vtools.Utility.task.MarkerDrawTask;

import java.util.ArrayList;

class MainFullTaskListener implements ExifReadTask.ExifReadListener {

    final Activity_Main activity;

    MainFullTaskListener(Activity_Main mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onExifReadStarted() {
        activity.onShowWaitDialogTaskStarted();
    }

    @Override
    public void onExifReadFinished(ArrayList<ExifItem> exifItems, boolean showAttr, boolean addToMap) {

        activity.onDismissWaitDialogTaskFinished();

        if (!activity.exifLayer.isVisible()) {
            activity.exifLayer.setVisible(true);
        }

        if (!activity.exifLayer2.isVisible()) {
            activity.exifLayer2.setVisible(true);
        }

        MarkerDrawTask markerDrawTask = new MarkerDrawTask(exifItems, activity.exifLayer, activity.exifLayer2);
        // Both zoom options are turned on here; the simple listener leaves the task's defaults in
        // place.
        markerDrawTask.setZoomToSingle(true);
        markerDrawTask.setZoomToMain(true);
        markerDrawTask.showProgress(activity);

        // The thread-pool executor lets this task run beside other AsyncTasks instead of waiting
        // in the default serial queue.
        markerDrawTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
