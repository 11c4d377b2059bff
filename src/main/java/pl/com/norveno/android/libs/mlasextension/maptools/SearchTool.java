/*
 * Opens a dialog with a text field and a result list; each text change reruns a LIKE query on
 * adr_les of wydz_pol and refills the list with up to MAX_RESULTS distinct values in sorted order.
 * Picking a row zooms the map to that value's extent and dismisses the dialog. Any dismissal, by
 * the close button, a pick or otherwise, finishes the tool through the dismiss listener.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;

/**
 * Searches the forest map's subareas by their forest address: the addresses that hold the text
 * typed are listed, and the one picked is shown on the map.
 */
public class SearchTool extends CustomMapToolBase {
    /**
     * Bound into LIMIT, so one keystroke lists at most 50 addresses.
     */
    private static final int MAX_RESULTS = 50;

    /**
     * Kept so that show can dismiss the dialog after zooming.
     */
    private AlertDialog dialog;

    @Override
    protected void executeTool() {
        View view = View.inflate(getMapView().getContext(), R.layout.dialog_search, null);
        final ArrayAdapter<String> results = new ArrayAdapter<>(getMapView().getContext(), android.R.layout.simple_list_item_1);
        ListView list = view.findViewById(R.id.search_results);
        list.setAdapter(results);
        ((EditText) view.findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Cleared before refilling, so the list only ever holds the results for the
                // current text; blank text leaves it empty.
                results.clear();
                results.addAll(addressesHolding(text.toString().trim()));
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // The adapter item at the tapped position is the address string itself.
                show(results.getItem(position));
            }
        });
        dialog = new AlertDialog.Builder(getMapView().getContext())
                .setTitle(R.string.tool_search)
                .setView(view)
                .setNegativeButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // Ending the tool here covers every way the dialog closes, including the
                        // pick handled in show.
                        finishTool();
                    }
                })
                .show();
    }

    private static List<String> addressesHolding(String text) {
        List<String> found = new ArrayList<>();
        // Empty text lists nothing rather than running a pattern of "%%" that would match every
        // address.
        if (text.isEmpty()) {
            return found;
        }
        try {
            Stmt stmt = AMLDatabase.getInstance().prepare("SELECT DISTINCT adr_les FROM wydz_pol WHERE adr_les LIKE ? ORDER BY adr_les LIMIT ?");
            try {
                // Wrapping the text in % matches it anywhere in the address, so "12" finds every
                // address containing 12.
                stmt.bind(1, "%" + text + "%");
                stmt.bind(2, MAX_RESULTS);
                while (stmt.step()) {
                    found.add(stmt.column_string(0));
                }
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            // On a database error the rows read so far, possibly none, are still returned.
            e.printStackTrace();
        }
        return found;
    }

    private void show(String address) {
        try {
            // Redraws the map after zooming to the extent stored for the address.
            getMapView().getMapComponent().zoomToExtent(AMLDatabase.getInstance().getSubareaExtent(address));
            invalidateMapView();
        } catch (InvalidExtentException | jsqlite.Exception e) {
            // An address without a usable extent only shows a toast; the dialog is still dismissed
            // below.
            Toast.makeText(getMapView().getContext(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
        }
        // Dismissal fires the dismiss listener, which finishes the tool.
        dialog.dismiss();
    }
}
