package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.File;

import pl.com.norveno.android.libs.commons.util.SizePresenter;

/**
 * Works out the size of a project's folder in the background and shows it in the row's view,
 * unless the view was meanwhile reused for another project.
 */
public class ProjectSizeAsyncLoader {

    public ProjectSizeAsyncLoader(Context context) {
    }

    public void calculateProjectSize(final ProjectItem item, final TextView view) {
        view.setTag(item.name);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return SizePresenter.humanReadableByteCount(sizeOf(item.directory));
            }

            @Override
            protected void onPostExecute(String size) {
                item.setProjectSize(size);
                if (item.name.equals(view.getTag())) {
                    view.setText(size);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
