/*
 * Checks that TCloudDemoProjectListParser turns a JSON array of zip entries into TCloudDemoProject
 * objects. The name is the file name without .zip, the epsg text becomes a number with undefined
 * giving 0, and a missing desc gives a null description.
 */
package pl.com.norveno.android.apps.tmap.activities.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class TCloudDemoProjectListParserTest {

    @Test
    public void parsesTheDemoProjectList() throws Exception {
        // The first description ends in an escaped newline that the parser is expected to strip,
        // giving Forest; the second entry has no desc at all.
        JSONArray json = new JSONArray("[{\"file\":\"forest.zip\",\"size\":2048,\"epsg\":\"2180\",\"desc\":\"Forest\\n\"},"
                + "{\"file\":\"world.zip\",\"size\":10,\"epsg\":\"undefined\"}]");

        List<TCloudDemoProject> projects = new TCloudDemoProjectListParser().parseProjectList(json);

        assertEquals(2, projects.size());
        assertEquals("forest", projects.get(0).getName());
        assertEquals(2180, projects.get(0).getEpsg());
        assertEquals(2048, projects.get(0).getSize());
        assertEquals("Forest", projects.get(0).getDescription());
        assertEquals(0, projects.get(1).getEpsg());
        assertNull(projects.get(1).getDescription());
    }

    /**
     * Any epsg text other than a number or undefined is expected to throw NumberFormatException
     * out of parseProjectList, rather than give 0.
     */
    @Test(expected = NumberFormatException.class)
    public void aNonNumericEpsgRejectsTheList() throws Exception {
        new TCloudDemoProjectListParser().parseProjectList(
                new JSONArray("[{\"file\":\"a.zip\",\"size\":1,\"epsg\":\"x\"}]"));
    }
}
