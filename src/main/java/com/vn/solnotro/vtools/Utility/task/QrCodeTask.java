/*
 * Renders a string as a square QR code bitmap on a background thread. It calls onFormExportStarted
 * first, then onFormExportFinished with the bitmap, or with null if encoding failed.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;
import java.util.Map;

public class QrCodeTask extends AsyncTask<Void, Void, Void> {

    private final String content;
    private final int size;
    private Bitmap bitmap;
    private final QrCodeListener listener;

    public QrCodeTask(String content, int size, QrCodeListener listener) {
        this.content = content;
        this.size = size;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listener != null) {
            this.listener.onFormExportStarted();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Map<EncodeHintType, String> hintMap = new Hashtable<>();
        // Encodes the content as UTF-8 so non-ASCII characters are kept.
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        QRCodeWriter writer = new QRCodeWriter();

        try {
            // Generate QR Code matrix
            BitMatrix bitMatrix = writer.encode(this.content, BarcodeFormat.QR_CODE, this.size, this.size, hintMap);

            // Create Bitmap
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Set pixels
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Each pixel is set individually; a size of 512 means 262,144 setPixel calls.
                    this.bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Throwable e) {
            // Any failure, including invalid content or size, is reported as a null bitmap rather
            // than thrown.
            this.bitmap = null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.listener != null) {
            this.listener.onFormExportFinished(this.bitmap);
        }
    }

    public interface QrCodeListener {

        void onFormExportStarted();

        void onFormExportFinished(Bitmap bitmap);

    }

}
