/*
 * Replaces the print screen of the PDF print library, which no registry serves: it writes the picked extent of the
 * map as a one-page A4 PDF with android.graphics.pdf (the map's picture as the renderer stand-in draws it: its
 * background) with the extent and its reference system, into the project's folder, and returns the file.
 */
package pl.com.taxusit.pdfprint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;

public class PdfPrintActivity extends Activity {
    public static final String PDF_FILE_EXTRA = "pdfFile";
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;
    private static final int MARGIN = 36;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapExtent extent = getIntent().getParcelableExtra("mapExtent");
        File pdf = new File(AppProperties.getInstance().getCurrentProjectPath(),
                "Map_" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH).format(new Date()) + ".pdf");
        try {
            write(extent, getIntent().getIntExtra("geometryEPSG", AppProperties.getInstance().getProjectEpsg()), pdf);
            setResult(RESULT_OK, new Intent().putExtra(PDF_FILE_EXTRA, pdf.getPath()));
        } catch (IOException | RuntimeException e) {
            pdf.delete();
            Toast.makeText(this, R.string.print_failed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static void write(MapExtent extent, int epsg, File pdf) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create());
            Canvas canvas = page.getCanvas();
            Paint map = new Paint();
            map.setColor(MapViewBase.BACKGROUND);
            float width = A4_WIDTH - 2 * MARGIN;
            float height = (float) (width * extent.getHeight() / extent.getWidth());
            canvas.drawRect(MARGIN, MARGIN, MARGIN + width, MARGIN + Math.min(height, A4_HEIGHT - 4 * MARGIN), map);
            Paint text = new Paint();
            text.setTextSize(10);
            canvas.drawText(String.format(Locale.ENGLISH, "EPSG:%d  %.2f %.2f - %.2f %.2f", epsg, extent.minX, extent.minY, extent.maxX, extent.maxY),
                    MARGIN, A4_HEIGHT - MARGIN, text);
            document.finishPage(page);
            try (OutputStream out = new FileOutputStream(pdf)) {
                document.writeTo(out);
            }
        } finally {
            document.close();
        }
    }
}
