package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * The multimedia files (names in the multimedia folder) that a survey added and removed while
 * its attributes were edited. Removed files are deleted only once the survey is saved; the lists
 * travel in the bundles of the screens that edit them.
 */
public class SurveyMultimediaRemover {
    private static final String ADDED_KEY = "surveyMultimediaAddedKey";
    private static final String REMOVED_KEY = "surveyMultimediaRemovedKey";

    private ArrayList<String> added = new ArrayList<>();
    private ArrayList<String> removed = new ArrayList<>();

    public void onRestoreState(Bundle bundle) {
        if (bundle != null && bundle.containsKey(ADDED_KEY)) {
            added = bundle.getStringArrayList(ADDED_KEY);
            removed = bundle.getStringArrayList(REMOVED_KEY);
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        bundle.putStringArrayList(ADDED_KEY, added);
        bundle.putStringArrayList(REMOVED_KEY, removed);
    }

    public void addAddedFile(String fileName) {
        added.add(fileName);
    }

    public void addRemovedFile(String fileName) {
        removed.add(fileName);
    }

    /**
     * Deletes the files taken out of the attributes.
     */
    public void removeRemovedFiles() {
        for (String fileName : removed) {
            new File(MultimediaStorage.getInstance().getMultimediaDir(), fileName).delete();
        }
        removed.clear();
    }
}
