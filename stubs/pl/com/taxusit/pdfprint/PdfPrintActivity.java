/*
 * Replaces the print screen of the PDF print library, which no registry serves: it writes the picked extent of the
 * map as a one-page A4 PDF, written by hand (android.graphics.pdf has no implementation in the host the tests run in),
 * with the map's picture as the renderer stand-in draws it (its background) and the extent in the map's reference
 * system, into the project's folder, and returns the file.
 */
package pl.com.taxusit.pdfprint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
            write(extent, AppProperties.getInstance().getSelectedMapCrs(), pdf);
            setResult(RESULT_OK, new Intent().putExtra(PDF_FILE_EXTRA, pdf.getPath()));
        } catch (IOException | RuntimeException e) {
            pdf.delete();
            Toast.makeText(this, R.string.print_failed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * A PDF 1.4 file of one page: the map's rectangle in the background colour and a line of text
     * in the standard Helvetica font, each object's offset listed in the cross-reference table.
     */
    private static void write(MapExtent extent, int epsg, File pdf) throws IOException {
        float width = A4_WIDTH - 2 * MARGIN;
        float height = Math.min((float) (width * extent.getHeight() / extent.getWidth()), A4_HEIGHT - 4 * MARGIN);
        int color = MapViewBase.BACKGROUND;
        String label = String.format(Locale.ENGLISH, "EPSG:%d  %.2f %.2f - %.2f %.2f", epsg, extent.minX, extent.minY, extent.maxX, extent.maxY);
        String content = String.format(Locale.ENGLISH, "%.3f %.3f %.3f rg %d %.2f %.2f %.2f re f\nBT /F1 10 Tf 0 g %d %d Td (%s) Tj ET\n",
                Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, MARGIN, A4_HEIGHT - MARGIN - height, width, height,
                MARGIN, MARGIN, label);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + A4_WIDTH + " " + A4_HEIGHT + "] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder file = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ENGLISH, "%010d 00000 n \n", file.length()));
            file.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = file.length();
        file.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xrefOffset).append("\n%%EOF\n");
        try (OutputStream out = new FileOutputStream(pdf)) {
            out.write(file.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }
}
