/*
 * Stand-in for ML Kit's BarcodeScanner, for QR codes: process hands the image's luminance (the Y
 * plane of its android.media.Image) to ZXing and completes its Task with a Barcode for each QR code
 * found (an empty list when there is none), or fails it when the image cannot be read. The Task's
 * listeners run as on any play-services Task (on the main thread unless an executor is given).
 * close releases the client.
 */
package com.google.mlkit.vision.barcode;

import android.media.Image;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner {

    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    BarcodeScanner() {}

    @NonNull
    public Task<List<Barcode>> process(@NonNull InputImage image) {
        // The scan runs on the calling thread and the Task is complete on return; ML Kit detects
        // in the background.
        TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
        try {
            // Reads only the media image; an InputImage without one makes scan throw and the Task
            // fail, while ML Kit also reads bitmaps and byte arrays.
            result.setResult(scan(image.getMediaImage()));
        } catch (RuntimeException e) {
            result.setException(e);
        }
        return result.getTask();
    }

    /** This stand-in holds no detector between calls, so there is nothing to release. */
    public void close() {}

    private static List<Barcode> scan(Image image) {
        Image.Plane luma = image.getPlanes()[0];
        ByteBuffer buffer = luma.getBuffer().duplicate();
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        int width = image.getWidth();
        int height = image.getHeight();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, luma.getRowStride(), height, 0, 0, width, height, false);
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result found : new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(source)), HINTS)) {
                barcodes.add(new Barcode(found.getText()));
            }
        } catch (ReaderException e) {
            // No QR code in this frame.
        }
        return barcodes;
    }
}
