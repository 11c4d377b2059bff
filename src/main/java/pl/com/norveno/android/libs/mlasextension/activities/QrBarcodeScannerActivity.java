/*
 * Opens a back-camera scanner that decodes one barcode or QR code and hands its text back to the
 * calling activity. onCreate reads an optional attribute name from the launching intent, asks for
 * camera permission if it is missing, and configures the scanner without waiting for the answer.
 * onResume starts the preview and onPause releases the camera. A decoded code is passed to the UI
 * thread, where getShow returns the text together with the unchanged attribute name as RESULT_OK
 * and finishes.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.Result;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.mlasextension.R;

public class QrBarcodeScannerActivity extends ActivityWithAdjustedActionBar
{
    private static final String TAG = "QrBarcodeScannerAct";
    /**
     * Extra key used twice: to read the attribute name from the launching intent and to echo it
     * back in the result intent.
     */
    public static final String QR_BARCODE_ATTRIBUTE_NAME = "qr_barcode_attribute_name";
    private CodeScanner codeScanner;
    private String attributeName;
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int PERMISSION_CAMERA_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_barcode_scanner);

        // Extras are optional; without them attributeName stays null and null is echoed back in
        // the result.
        if (getIntent().getExtras() != null)
        {
            attributeName = getIntent().getExtras().getString(QR_BARCODE_ATTRIBUTE_NAME);
        }

        // The permission request is asynchronous, so the scanner is configured immediately
        // whatever the user later answers.
        setupPermission();
        codeScanner();
    }

    private void codeScanner()
    {
        codeScanner = new CodeScanner(this, (CodeScannerView) findViewById(R.id.scanner_view));
        codeScanner.setCamera(CodeScanner.CAMERA_BACK);
        codeScanner.setFormats(CodeScanner.ALL_FORMATS);
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        // SINGLE mode stops decoding after the first code, so getShow runs once per preview.
        codeScanner.setScanMode(ScanMode.SINGLE);
        codeScanner.setAutoFocusEnabled(true);
        codeScanner.setFlashEnabled(false);

        codeScanner.setDecodeCallback(new DecodeCallback()
        {
            @Override
            public void onDecoded(@NonNull final Result result)
            {
                // The decode callback may arrive off the UI thread, so setResult and finish are
                // moved onto it.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getShow(result);
                    }
                });
            }
        });

        codeScanner.setErrorCallback(new ErrorCallback()
        {
            @Override
            public void onError(@NonNull final Throwable throwable)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Camera errors are only logged; the activity stays open with no result
                        // set.
                        Log.e(TAG, "Camera initialization error: " + throwable.getMessage());
                    }
                });
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The preview starts again on every resume because onPause released the camera.
        codeScanner.startPreview();
    }

    @Override
    protected void onPause()
    {
        // The camera is freed before super.onPause so it is not held while the activity is in the
        // background.
        codeScanner.releaseResources();
        super.onPause();
    }

    private void getShow(Result result)
    {
        Intent intent = new Intent();
        // The caller must read the decoded text under this literal key.
        intent.putExtra("qr_barcode_data", result.getText());
        intent.putExtra(QR_BARCODE_ATTRIBUTE_NAME, attributeName);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setupPermission()
    {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            makeRequest();
        }
    }

    private void makeRequest()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull @NonNull String[] permissions, @android.support.annotation.NonNull @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_CAMERA_REQUEST:
                // An empty grantResults means the request was interrupted, and it is treated like
                // a denial; only a toast is shown and the activity stays open.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Aby skanować kody kreskowe i qr musisz nadać uprawnienia tej aplikacji do używania kamery", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
