/*
 * Feeds a still picture to QrBarcodeScannerActivity and checks two cases: a readable QR code ends
 * the activity with the decoded text and the attribute name it was opened with, and a picture
 * without a code leaves it open. scan writes the picture to a temporary PNG and points the
 * CodeScanner.IMAGE_SETTING system property at it before building the activity. tearDown clears
 * that property after each test.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrBarcodeScannerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // System properties outlive a single test, so the picture path is cleared to keep it out
        // of the tests that follow.
        System.clearProperty(CodeScanner.IMAGE_SETTING);
    }

    private QrBarcodeScannerActivity scan(BufferedImage picture) throws Exception {
        // newFile fails if the name already exists, so scan can run only once per test.
        File image = folder.newFile("camera.png");
        ImageIO.write(picture, "png", image);
        System.setProperty(CodeScanner.IMAGE_SETTING, image.getPath());
        // The camera permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The attribute name passed in here is expected back unchanged in the result intent.
        Intent intent = new Intent().putExtra(QrBarcodeScannerActivity.QR_BARCODE_ATTRIBUTE_NAME, "inventory_no");
        QrBarcodeScannerActivity activity = Robolectric.buildActivity(QrBarcodeScannerActivity.class, intent).setup().get();
        // Idling the main looper lets the scan result reach the activity before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aQrCodeInSightGoesToTheAttribute() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("TREE-0042", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage qr = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set bits of the 200 by 200 matrix become black pixels and all others white.
                qr.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        QrBarcodeScannerActivity activity = scan(qr);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The decoded text comes back under the qr_barcode_data extra.
        assertEquals("TREE-0042", shadowOf(activity).getResultIntent().getStringExtra("qr_barcode_data"));
        assertEquals("inventory_no", shadowOf(activity).getResultIntent().getStringExtra(QrBarcodeScannerActivity.QR_BARCODE_ATTRIBUTE_NAME));
    }

    @Test
    public void aPictureWithoutACodeKeepsScanning() throws Exception {
        // A new TYPE_INT_RGB image is all black, so there is no code in it to decode.
        BufferedImage blank = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        QrBarcodeScannerActivity activity = scan(blank);
        assertFalse(activity.isFinishing());
    }
}
