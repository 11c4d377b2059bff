/*
 * Replacement for the jsqlite binding's raster database: a SQLite file of raster tables. A GeoTIFF is read with the
 * JDK's TIFF reader, its place taken from the GeoTIFF tie point and pixel scale, and stored as 256-pixel PNG tiles
 * with its extent.
 */
package jsqlite;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

public class RasterDatabase extends VectorDatabase {
    private static final long MAX_FILE_SIZE = 1L << 30;
    private static final int TILE_SIZE = 256;
    private static final int MODEL_PIXEL_SCALE_TAG = 33550;
    private static final int MODEL_TIEPOINT_TAG = 33922;

    /**
     * A raster database file that should take no more rasters.
     */
    public static boolean isFileTooBig(File file) {
        return file.length() > MAX_FILE_SIZE;
    }

    public void load_file(String source, String table, TileImageType type, int epsg) throws Exception {
        BufferedImage image;
        double[] scale;
        double[] tiePoint;
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(source))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReadersByFormatName("tiff");
            ImageReader reader = readers != null && readers.hasNext() ? readers.next() : null;
            if (reader == null) {
                throw new TypeException();
            }
            reader.setInput(in);
            TIFFDirectory directory;
            try {
                directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            } catch (IIOException e) {
                throw new TypeException();
            }
            scale = doubles(directory.getTIFFField(MODEL_PIXEL_SCALE_TAG));
            tiePoint = doubles(directory.getTIFFField(MODEL_TIEPOINT_TAG));
            if (scale == null || tiePoint == null) {
                throw new TypeException();
            }
            try {
                image = reader.read(0);
            } catch (IIOException e) {
                throw new CompressionException();
            }
        } catch (IOException e) {
            throw new Exception(e.getMessage(), e);
        }
        double minX = tiePoint[3] - tiePoint[0] * scale[0];
        double maxY = tiePoint[4] + tiePoint[1] * scale[1];
        exec("CREATE TABLE IF NOT EXISTS raster_extents (table_name TEXT PRIMARY KEY, srid INTEGER, "
                + "min_x REAL, min_y REAL, max_x REAL, max_y REAL)", null);
        exec("CREATE TABLE " + table + " (tile_row INTEGER, tile_column INTEGER, tile_data BLOB)", null);
        Stmt insert = prepare("INSERT INTO " + table + " VALUES (?, ?, ?)");
        try {
            for (int y = 0; y < image.getHeight(); y += TILE_SIZE) {
                for (int x = 0; x < image.getWidth(); x += TILE_SIZE) {
                    insert.bind(1, y / TILE_SIZE);
                    insert.bind(2, x / TILE_SIZE);
                    insert.bind(3, png(image.getSubimage(x, y, Math.min(TILE_SIZE, image.getWidth() - x),
                            Math.min(TILE_SIZE, image.getHeight() - y))));
                    insert.step();
                    insert.reset();
                }
            }
        } finally {
            insert.close();
        }
        Stmt extent = prepare("INSERT INTO raster_extents VALUES (?, ?, ?, ?, ?, ?)");
        try {
            extent.bind(1, table);
            extent.bind(2, epsg);
            extent.bind(3, minX);
            extent.bind(4, maxY - image.getHeight() * scale[1]);
            extent.bind(5, minX + image.getWidth() * scale[0]);
            extent.bind(6, maxY);
            extent.step();
        } finally {
            extent.close();
        }
    }

    public LayerExtent getRasterExtent(String table) throws Exception {
        Stmt stmt = prepare("SELECT min_x, min_y, max_x, max_y FROM raster_extents WHERE table_name = ?");
        try {
            stmt.bind(1, table);
            if (!stmt.step()) {
                throw new Exception("No raster " + table);
            }
            return new LayerExtent(stmt.column_double(0), stmt.column_double(1), stmt.column_double(2), stmt.column_double(3));
        } finally {
            stmt.close();
        }
    }

    private static double[] doubles(TIFFField field) {
        return field == null ? null : field.getAsDoubles();
    }

    private static byte[] png(BufferedImage tile) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(tile, "png", out);
        } catch (IOException e) {
            throw new Exception(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    public static class LayerExtent {
        private final double minX;
        private final double minY;
        private final double maxX;
        private final double maxY;

        LayerExtent(double minX, double minY, double maxX, double maxY) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        public double getMinX() {
            return minX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMaxY() {
            return maxY;
        }
    }
}
