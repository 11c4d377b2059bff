/*
 * Lists the file names of one multimedia attribute and lets the user open or remove them. The
 * names arrive as one semicolon-joined string. Opening resolves a name against the multimedia
 * directory. Removing takes the name out of the list, records it in a SurveyMultimediaRemover and
 * marks the list as modified. The list, the flag and the remover are written back into the bundle
 * so they survive recreation. Back returns the attribute name, the remaining names, the flag and
 * the remover's state.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * The files of one multimedia attribute: a tap opens one in an app that shows or plays it, a long
 * press (unless read only) takes it out of the attribute. Back returns the list.
 */
public class AttributeMultimediaActivity extends ActivityWithAdjustedActionBar {
    private ArrayList<String> items;
    private SaveSurveyActivity.MultimediaType type;
    private boolean modified;
    private SurveyMultimediaRemover multimediaRemover;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the saved bundle replaces the intent extras. It still holds those
        // extras, because onSaveInstanceState copies them in first.
        Bundle data = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        type = (SaveSurveyActivity.MultimediaType) data.getSerializable("multimediaType");
        items = StringUtils.splitStringByChar(data.getString("multimediaItemsKey"), ';');
        modified = data.getBoolean(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, false);
        multimediaRemover = new SurveyMultimediaRemover();
        // The remover is given the same bundle that its state was saved into.
        multimediaRemover.onRestoreState(data);
        setTitle(data.getString("multimediaAttrDescription"));

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MultimediaHelper.openFullItem(AttributeMultimediaActivity.this,
                        new File(MultimediaStorage.getInstance().getMultimediaDir(), items.get(position)), type);
            }
        });
        // In read-only mode no long-press listener is set, so files can only be opened.
        if (!data.getBoolean(SaveSurveyActivity.SAVE_SURVEY_READ_ONLY_MODE, false)) {
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter works on the items list itself, so removing from it and then
                    // notifying refreshes the view. Returning true consumes the press, so no tap
                    // is fired after it.
                    multimediaRemover.addRemovedFile(items.remove(position));
                    modified = true;
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });
        }
        setContentView(list);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The extras are copied first, so the puts after this overwrite the original items and
        // flag with the current ones.
        outState.putAll(getIntent().getExtras());
        outState.putString("multimediaItemsKey", StringUtils.mergeItemsWithChar(items, ';'));
        outState.putBoolean(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, modified);
        multimediaRemover.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The names go back as an ArrayList, not as the semicolon string the activity was given.
        Intent result = new Intent()
                .putExtra("multimediaAttrName", getIntent().getStringExtra("multimediaAttrName"))
                .putStringArrayListExtra("multimediaItemsKey", items)
                .putExtra(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, modified);
        Bundle remover = new Bundle();
        multimediaRemover.onSaveInstanceState(remover);
        result.putExtras(remover);
        setResult(Activity.RESULT_OK, result);
        super.onBackPressed();
    }
}
