/*
 * Checks the SILP forestry list that MLasForestryService fetches from the local test server
 * started in setUp. A good login returns the server's forestries in order as address and name
 * items, a wrong password returns null, and an empty list returns an empty array.
 */
package pl.com.norveno.android.amldata.silp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.SilpServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MLasForestryServiceTest {

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
    }

    @After
    public void tearDown() {
        // Restores the server's two-forestry list, which the second test empties.
        StandIns.SILP.setForestries("01-23,Nadl. Demo;01-24,Nadl. Przykład");
    }

    /**
     * Only the password varies between calls.
     */
    private static SilpForestryItem[] forestries(String password) {
        return new MLasForestryService().getForestryArray("http://127.0.0.1", SilpServer.PORT, "demo", password, "silp");
    }

    @Test
    public void listsTheForestriesOfTheServer() {
        SilpForestryItem[] items = forestries("demo");
        assertEquals(2, items.length);
        assertEquals("01-24", items[1].forestryAddress);
        assertEquals("Nadl. Przykład", items[1].forestryName);
    }

    @Test
    public void aFaultOrAnEmptyListGivesNoForestries() {
        assertNull(forestries("wrong"));
        StandIns.SILP.setForestries("");
        assertEquals(0, forestries("demo").length);
    }
}
