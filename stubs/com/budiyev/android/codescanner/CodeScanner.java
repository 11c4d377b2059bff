/*
 * Replacement for the code-scanner library. The camera is a device: this stand-in reads, at each preview start, the
 * image file the setting names (system property "codescanner.image") as the camera's picture and decodes it with
 * zxing; a code found goes to the decode callback, a picture with none yields nothing, as a camera that sees no code,
 * and a picture that cannot be read goes to the error callback.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CodeScanner {
    public static final String IMAGE_SETTING = "codescanner.image";
    public static final int CAMERA_BACK = -1;
    public static final int CAMERA_FRONT = -2;
    public static final java.util.List<com.google.zxing.BarcodeFormat> ALL_FORMATS =
            java.util.Arrays.asList(com.google.zxing.BarcodeFormat.values());

    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private ScanMode scanMode = ScanMode.SINGLE;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setCamera(int camera) {
    }

    public void setFormats(java.util.List<com.google.zxing.BarcodeFormat> formats) {
    }

    public void setAutoFocusMode(AutoFocusMode mode) {
    }

    public void setScanMode(ScanMode mode) {
        scanMode = mode;
    }

    public void setAutoFocusEnabled(boolean enabled) {
    }

    public void setFlashEnabled(boolean enabled) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public void startPreview() {
        String image = System.getProperty(IMAGE_SETTING);
        if (image == null) {
            return;
        }
        try {
            BufferedImage picture = ImageIO.read(new File(image));
            if (picture == null) {
                throw new IOException("Unreadable image " + image);
            }
            int[] pixels = picture.getRGB(0, 0, picture.getWidth(), picture.getHeight(), null, 0, picture.getWidth());
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels))));
            if (scanMode != ScanMode.PREVIEW && decodeCallback != null) {
                decodeCallback.onDecoded(result);
            }
        } catch (NotFoundException e) {
            // no code in sight
        } catch (IOException e) {
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
        }
    }

    public void releaseResources() {
        // the picture file holds no camera to release
    }
}
