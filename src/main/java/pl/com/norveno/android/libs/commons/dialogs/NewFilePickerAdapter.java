/*
 * Adapts File entries for a file-browser list. addAll filters the given files by the extension
 * list and the listFiles flag, then sorts them with directories first and by name, ignoring case.
 * getView shows each entry's name and an icon chosen by its extension; for files it also shows a
 * size with one decimal and the last-modified date. Directories get a folder icon and have the
 * size and date block hidden.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.com.norveno.android.libs.commons.R;

public class NewFilePickerAdapter extends ArrayAdapter<File> {

    private static final int RESOURCE_ID = R.layout.list_item_file_picker;
    private static final int DEFAULT_FILE_ICON = R.drawable.file_icon_default;
    private static final int FOLDER_ICON = R.drawable.file_icon_folder;

    private static final String DATE_FORMAT = "dd.MM.yyyy  HH:mm";
    /**
     * Divisor for both steps, from bytes to KB and from KB to MB.
     */
    private static final long BYTES_IN_KB = 1024;
    private static final String BYTES_SUFFIX = "B";
    private static final String KBYTES_SUFFIX = "KB";
    private static final String MBYTES_SUFFIX = "MB";

    private class ViewHolder {
        TextView itemName;
        TextView itemSize;
        TextView itemDate;
        ImageView itemIcon;
        View fileAttrs;
    }

    private final LayoutInflater inflater;

    /**
     * Keys are lower-case extensions without the dot; getFileIcon lower-cases the name before
     * looking it up.
     */
    private static final Map<String, Integer> FILE_ICON_MAP = new HashMap<>(6);

    static {
        FILE_ICON_MAP.put("zip", R.drawable.file_icon_zip);
        FILE_ICON_MAP.put("shp", R.drawable.file_icon_shp);
        FILE_ICON_MAP.put("tif", R.drawable.file_icon_tif);
        FILE_ICON_MAP.put("tiff", R.drawable.file_icon_tif);
        FILE_ICON_MAP.put("gpkg", R.drawable.file_icon_default);
        FILE_ICON_MAP.put("mlas", R.drawable.file_icon_mlas);
        FILE_ICON_MAP.put("dxf", R.drawable.file_icon_dxf);
    }

    /**
     * Compared without case against the text after the last dot; a null filter array becomes an
     * empty list, which allows every file.
     */
    private final List<String> extensions;
    /**
     * When false, only directories pass the filter.
     */
    private final boolean listFiles;
    private final DateFormat dateFormat;

    public NewFilePickerAdapter(Context context, String[] filterExtensions, boolean listFiles) {
        super(context, RESOURCE_ID);
        this.listFiles = listFiles;
        inflater = LayoutInflater.from(context);
        extensions = filterExtensions == null ? new ArrayList<String>() : Arrays.asList(filterExtensions);
        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
    }

    /**
     * Uses the default locale, so the decimal separator can be a comma, as in "1,5".
     */
    private String toFloatString(double v) {
        return String.format(Locale.getDefault(), "%.1f", v);
    }

    /**
     * Examples: 500 gives "500.0B", 1536 gives "1.5KB" and 5242880 gives "5.0MB"; there is no
     * larger unit, so 2 GiB shows as "2048.0MB".
     */
    private String getSizeInHumanReadableSize(long bytes) {
        if (bytes < BYTES_IN_KB) {
            return toFloatString(bytes) + BYTES_SUFFIX;
        }
        double kb = (double) bytes / BYTES_IN_KB;
        if (kb < BYTES_IN_KB) {
            return toFloatString(kb) + KBYTES_SUFFIX;
        }
        double mb = kb / BYTES_IN_KB;
        return toFloatString(mb) + MBYTES_SUFFIX;
    }

    /**
     * Only this varargs overload filters and sorts; items added through other ArrayAdapter methods
     * are neither filtered nor sorted.
     */
    @Override
    public void addAll(File... items) {
        List<File> filtered = filterFilesByExtension(new ArrayList<>(Arrays.asList(items)));
        Collections.sort(filtered, new FileTypeComparator());
        super.addAll(filtered);
    }

    /**
     * Directories are always kept and files only when listFiles is set. With no extensions every
     * file passes; otherwise the text after the last dot must match one entry. For example, with
     * ["tif"] "map.TIF" passes, "archive.tar.gz" is checked as "gz", and "README" has no dot and
     * is dropped.
     */
    private List<File> filterFilesByExtension(List<File> files) {
        List<File> filtered = new ArrayList<>(files.size());
        for (File f : files) {
            if (f.isDirectory()) {
                filtered.add(f);
            } else {
                if (extensions.isEmpty() && listFiles) {
                    filtered.add(f);
                } else if (listFiles) {
                    String extension = null;
                    int lastIndexOf = f.getName().lastIndexOf(".");
                    if (lastIndexOf > -1) {
                        extension = f.getName().substring(lastIndexOf + 1);
                    }
                    if (extension != null) {
                        for (String ext : extensions) {
                            if (ext.equalsIgnoreCase(extension)) {
                                filtered.add(f);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return filtered;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches the child views only for new rows; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.itemName = convertView.findViewById(R.id.item_name);
            viewHolder.itemSize = convertView.findViewById(R.id.item_size);
            viewHolder.itemDate = convertView.findViewById(R.id.item_date);
            viewHolder.itemIcon = convertView.findViewById(R.id.item_icon);
            viewHolder.fileAttrs = convertView.findViewById(R.id.item_file_attrs);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        File item = getItem(position);
        viewHolder.itemName.setText(item.getName());

        if (item.isDirectory()) {
            viewHolder.fileAttrs.setVisibility(View.GONE);
            viewHolder.itemIcon.setImageResource(FOLDER_ICON);

        } else {
            viewHolder.fileAttrs.setVisibility(View.VISIBLE);
            viewHolder.itemIcon.setImageResource(getFileIcon(item));
            viewHolder.itemSize.setText(getSizeInHumanReadableSize(item.length()));
            // File.lastModified returns 0 when the time cannot be read, which formats as the epoch
            // date.
            viewHolder.itemDate.setText(dateFormat.format(item.lastModified()));
        }
        return convertView;
    }

    /**
     * Example: "Plot.TIFF" becomes "tiff" and gets the tif icon; a name with no dot, or an
     * unmapped extension, gets the default icon.
     */
    private int getFileIcon(File f) {
        int dotLastIndex = f.getName().lastIndexOf(".");
        String fileExtension = null;
        if (dotLastIndex > -1)
            fileExtension = f.getName().substring(dotLastIndex + 1);
        if (fileExtension != null) {
            Integer resourceId = FILE_ICON_MAP.get(fileExtension.toLowerCase(Locale.ENGLISH));
            return resourceId == null ? DEFAULT_FILE_ICON : resourceId;
        } else {
            return DEFAULT_FILE_ICON;
        }
    }

    /**
     * Sorts directories before files; two entries of the same kind are ordered by name, ignoring
     * case.
     */
    private class FileTypeComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            if (f1.isDirectory() && f2.isFile())
                return -1;
            else if (f1.isFile() && f2.isDirectory())
                return 1;
            return String.CASE_INSENSITIVE_ORDER.compare(f1.getName(), f2.getName());
        }
    }
}
