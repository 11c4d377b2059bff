package pl.com.norveno.android.libs.commons.epsg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the EPSG code kept in a project's "prj" file.
 */
public final class EPSGProjectHelper {

    private EPSGProjectHelper() {
    }

    /**
     * The code in the file, or -1 when the file is missing or holds no number.
     */
    public static int readProjectEpsg(File prjFile) {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(prjFile.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    public static void writeProjectEpsg(File prjFile, int epsg) throws IOException {
        Files.write(prjFile.toPath(), String.valueOf(epsg).getBytes(StandardCharsets.UTF_8));
    }
}
