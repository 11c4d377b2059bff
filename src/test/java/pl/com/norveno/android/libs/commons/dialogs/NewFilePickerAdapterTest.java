/*
 * Robolectric tests of NewFilePickerAdapter. Files are added with addAll, then the tests check the
 * filtering, the order and the row view. In file mode, folders come first, then files whose
 * extension is in the given list. In folder mode, only folders remain.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.commons.R;

@RunWith(RobolectricTestRunner.class)
public class NewFilePickerAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsFoldersFirstAndFilesOfTheGivenExtensions() throws Exception {
        // The upper-case "SHP" still matches "shp", so extensions are compared without regard to
        // case.
        File b = tmp.newFile("b.SHP");
        tmp.newFile("a.txt");
        tmp.newFile("noextension");
        File dir = tmp.newFolder("z_dir");
        // "C.zip" sorts after "b.SHP", so names are compared ignoring case; a case-sensitive order
        // would put 'C' (67) before 'b' (98).
        File c = tmp.newFile("C.zip");
        NewFilePickerAdapter adapter = new NewFilePickerAdapter(RuntimeEnvironment.getApplication(),
                new String[]{"shp", "zip"}, true);

        adapter.addAll(tmp.getRoot().listFiles());

        // "a.txt" and "noextension" are dropped, which leaves the folder and two files.
        assertEquals(3, adapter.getCount());
        // The folder "z_dir" is first despite its name, because folders precede files.
        assertEquals(dir, adapter.getItem(0));
        assertEquals(b, adapter.getItem(1));
        assertEquals(c, adapter.getItem(2));
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("z_dir", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        // A folder's row hides the file attributes view.
        assertEquals(View.GONE, row.findViewById(R.id.item_file_attrs).getVisibility());
    }

    @Test
    public void aFolderPickerListsOnlyFolders() throws Exception {
        tmp.newFile("b.shp");
        File dir = tmp.newFolder("d");
        // With no extension list and false as the last argument, the adapter lists folders only.
        NewFilePickerAdapter adapter = new NewFilePickerAdapter(RuntimeEnvironment.getApplication(), null, false);

        adapter.addAll(tmp.getRoot().listFiles());

        // The .shp file is dropped even though it would pass the file filter above.
        assertEquals(1, adapter.getCount());
        assertEquals(dir, adapter.getItem(0));
    }
}
