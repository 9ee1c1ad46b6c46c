/*
 * Glide request listener for the camera screen's photo preview. When a load fails, it reopens the
 * live camera if needed and shows an error toast. When a load succeeds, it rotates and scales the
 * preview to match the camera's recorded photo rotation.
 */
package com.vn.solnotro.vtools;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import es.dmoral.toasty.Toasty;

class CameraGlideListener implements RequestListener<Drawable> {

    final Activity_Camera camera;

    CameraGlideListener(Activity_Camera cameraActivity) {
        camera = cameraActivity;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

        // The camera is reopened only when it is closed, so a failed load returns the user to a
        // working camera.
        if (!camera.cameraView.isOpened()) {
            camera.openCamera();
        }

        Toasty.error(camera, camera.getString(R.string.camera_load_form_file_error), Toasty.LENGTH_LONG).show();
        // Returning false lets Glide go on with its normal failure handling on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

        // The posted task runs after this callback returns, when Glide has already given the
        // drawable to the target. Each photo rotation maps to a fixed view rotation: 90 gives 0 at
        // minimum scale, and 180 gives 270 at medium scale. Any value other than 0, 90, 180 or 270
        // leaves the preview unchanged.
        camera.photoPreview.postDelayed(() -> {

            if (camera.photoRotation == 90) {

                camera.photoPreview.setRotationTo(0);
                camera.photoPreview.setScale(camera.photoPreview.getMinimumScale(), true);

            } else if (camera.photoRotation == 270) {

                camera.photoPreview.setRotationTo(180);
                camera.photoPreview.setScale(camera.photoPreview.getMinimumScale(), true);

            } else if (camera.photoRotation == 180) {

                camera.photoPreview.setRotationTo(270);
                camera.photoPreview.setScale(camera.photoPreview.getMediumScale(), true);

            } else if (camera.photoRotation == 0) {

                camera.photoPreview.setRotationTo(90);
                camera.photoPreview.setScale(camera.photoPreview.getMediumScale(), true);

            }
        }, 500);

        // Returning false lets Glide deliver the drawable to the target as usual.
        return false;
    }
}
