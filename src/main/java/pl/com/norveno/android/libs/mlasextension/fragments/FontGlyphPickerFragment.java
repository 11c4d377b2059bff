/*
 * Shows the glyphs of a list of fonts as rows of equal width, where the width is
 * SymbolPickerActivity.getSymbolsPerRow for the host. Font names come from saved state or the
 * arguments. Each onResume starts a new FontReaderTask on the host's MetaDatabaseHelper. The task
 * finds each font file, reads its first cmap subtable with FontBox and cuts the positive values
 * into rows. onPostExecute puts them in a FontPickerAdapter whose rows are drawn by
 * FontPickerRowView. onPause cancels the task, so each resume loads the list again from the start.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlasextension.fontpicker.FontPickerRowView;

public class FontGlyphPickerFragment extends ListFragment {
    public static final String FONT_LIST_PARAM = "fontList";
    private FontReaderTask task;
    private List<String> fonts;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes first so the list survives recreation. When there is no saved state,
        // the arguments must be set and must hold FONT_LIST_PARAM.
        Bundle argsBundle = savedInstanceState != null ? savedInstanceState : getArguments();
        fonts = argsBundle.getStringArrayList(FONT_LIST_PARAM);

    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The list is copied because putStringArrayList takes an ArrayList, and fonts may be some
        // other List.
        savedInstanceState.putStringArrayList(FONT_LIST_PARAM, new ArrayList<String>(fonts));
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress indicator stays up until onPostExecute shows the list.
        this.setListShown(false);

        if (!(getActivity() instanceof TaxusOrmLiteActivity)) {
            throw new IllegalStateException(FontGlyphPickerFragment.class.getSimpleName() + " must be attached to " + TaxusOrmLiteActivity.class.getSimpleName() + " instance");
        }


        final TaxusOrmLiteActivity activity = (TaxusOrmLiteActivity) getActivity();
        // A new task is made on every resume because an AsyncTask can run only once.
        task = new FontReaderTask(this, fonts);
        task.execute((MetaDatabaseHelper) activity.getHelper());

    }

    @Override
    public void onPause() {
        if (task != null) {
            // cancel(true) may interrupt the worker. doInBackground also checks isCancelled
            // between fonts and between glyphs. After a cancel, AsyncTask does not call
            // onPostExecute.
            task.cancel(true);
        }
        super.onPause();
    }


    /**
     * The class is static and holds the fragment through an explicit field, which onPostExecute
     * checks before touching the UI.
     */
    private static class FontReaderTask extends AsyncTask<MetaDatabaseHelper, Void, FontReaderResult> {
        private final List<String> fonts;

        private final ListFragment listFragment;

        private FontReaderTask(ListFragment listFragment, List<String> fontList) {
            this.listFragment = listFragment;
            this.fonts = fontList;
        }

        @Override
        protected void onPostExecute(FontReaderResult results) {
            // The fragment may have been detached, or its activity may be finishing, while the
            // background work ran.
            if (listFragment.getActivity() == null) return;

            if (listFragment.getActivity().isFinishing()) return;

            final FontPickerAdapter adapter = new FontPickerAdapter(listFragment.getActivity());
            adapter.addAll(results);
            listFragment.setListAdapter(adapter);

            // setListShown needs the fragment's view, so it is skipped once the view is gone.
            if (listFragment.getView() != null) {
                listFragment.setListShown(true);
            }
        }

        @Override
        protected FontReaderResult doInBackground(MetaDatabaseHelper... params) {
            List<FontPickerGlyphRow> results = new ArrayList<FontPickerGlyphRow>();


            final int glyphsPerRow = SymbolPickerActivity.getSymbolsPerRow(listFragment.getActivity());

            // One buffer is reused for every row. Each finished row is a copy, so the rows never
            // share an array.
            final int[] glyphBuffer = new int[glyphsPerRow];

            for (String font : fonts) {
                if (isCancelled()) break;

                File fontFile = StyleResourcesReader.getFontFile(params[0], font);

                // The Typeface is made before parsing, so every row of a font carries it whether
                // or not parsing later fails.
                Typeface typeface = Typeface.createFromFile(fontFile);
                TrueTypeFont freeSerif = null;
                try {

                    TTFParser parser = new TTFParser();
                    freeSerif = parser.parseTTF(fontFile);

                    if (freeSerif.getCMAP().getCmaps().length > 0) {
                        int glyphBufferIndex = 0;
                        // Only the first cmap subtable is read, and values of zero or less are
                        // skipped. For example, with 5 per row and 12 positive values, rows of 5
                        // and 5 are added here, and the 2 left over are added below.
                        for (int glyphId : freeSerif.getCMAP().getCmaps()[0].getGlyphIdToCharacterCode()) {
                            if (isCancelled()) break;

                            if (glyphId > 0) {
                                glyphBuffer[glyphBufferIndex++] = glyphId;

                                if (glyphBufferIndex >= glyphsPerRow) {
                                    glyphBufferIndex = 0;
                                    results.add(new FontPickerGlyphRow(Arrays.copyOf(glyphBuffer, glyphBuffer.length), font, typeface));
                                }
                            }
                        }
                        // The last partial row is cut to glyphBufferIndex entries, so it holds no
                        // stale values from an earlier row.
                        if (glyphBufferIndex > 0) {
                            results.add(new FontPickerGlyphRow(Arrays.copyOf(glyphBuffer, glyphBufferIndex), font, typeface));
                        }
                    }
                } catch (IOException e) {
                    // A font that fails to parse is logged and skipped, and the loop goes on to
                    // the next font. Rows already added from that font are kept.
                    e.printStackTrace();
                } finally {
                    // the parsed font's file is closed
                    if (freeSerif != null) {
                        try {
                            freeSerif.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (isCancelled()) {
                // A cancelled run returns an empty result instead of a partial one.
                results = new ArrayList<FontPickerGlyphRow>(); //clear results
            }

            return new FontReaderResult(results);
        }

    }

    /**
     * This named subclass gives AsyncTask a concrete result type for the row list.
     */
    private static class FontReaderResult extends ArrayList<FontPickerGlyphRow> {

        public FontReaderResult(Collection<? extends FontPickerGlyphRow> collection) {
            super(collection);
        }
    }

    private static class FontPickerAdapter extends ArrayAdapter<FontPickerGlyphRow> {
        public FontPickerAdapter(Context context) {
            // The layout id only satisfies the superclass constructor, because getView builds its
            // own row views.
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A new row view is made only when there is no recycled view to reuse.
                convertView = new FontPickerRowView(parent.getContext());
            }
            FontPickerGlyphRow row = getItem(position);
            FontPickerRowView view = (FontPickerRowView) convertView;

            view.setGlphs(row.glyphs, row.font);

            if (row.typeface != null)
                view.setTypeface(row.typeface);

            return convertView;
        }
    }

    /**
     * One list row: the glyph values, the font name and its typeface.
     */
    private static class FontPickerGlyphRow {
        final int[] glyphs;
        final String font;
        final Typeface typeface;

        public FontPickerGlyphRow(int[] glyphs, String font, Typeface typeface) {
            this.glyphs = glyphs;
            this.font = font;
            this.typeface = typeface;
        }
    }
}
