package pl.com.norveno.android.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class SldHelperTest {
    private Context context;
    private MetaDatabaseHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        helper = new MetaDatabaseHelper(context);
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /**
     * The rules read back from a style, written again, give the same document.
     */
    private void assertReadsBack(Style style, String title) throws IOException {
        List<Rule> rules = SldHelper.getRulesForStyle(context, style, context.getResources().getDisplayMetrics());
        String again = new SldSerializer(AppProperties.getInstance().getDensityDpi()).serialize(title, rules);
        assertEquals(style.getSldXml(), again);
    }

    @Test
    public void aStyleWrittenForEachKindOfLayerReadsBackTheSame() throws Exception {
        for (LayerVectorType type : LayerVectorType.values()) {
            Style style = SldHelper.createSimpleStyleForLayer(type, helper);
            assertNotNull(helper.getDaoFor(Style.class).queryForId(style.getId()));
            assertReadsBack(style, style.getName());
        }
    }

    @Test
    public void aUniqueValuesStyleHasARuleForEachValue() throws Exception {
        Style style = SldHelper.createMultiRuleStyleForLayer(context, "species", "gat", new ArrayList<>(Arrays.asList("SO", "DB", "")),
                LayerVectorType.POLYGON, helper);
        List<Rule> rules = SldHelper.getRulesForStyle(context, style, context.getResources().getDisplayMetrics());
        assertEquals(3, rules.size());
        assertEquals("gat", rules.get(1).getFilterAttribute());
        assertEquals("DB", rules.get(1).getFilterValue());
        assertEquals("(empty)", rules.get(2).getTitle());
        assertReadsBack(style, "species");

        try {
            SldHelper.createMultiRuleStyleForLayer(context, "species", "gat", new ArrayList<String>(), LayerVectorType.POINT, helper);
            fail("no values, no style");
        } catch (IOException expected) {
            // an attribute with no values cannot be styled by value
        }
    }

    /**
     * A point's border is kept and drawn in pixels, and a point with no mark yet is handed on
     * between screens.
     */
    @Test
    public void aPointsBorderIsDrawnInPixelsAndAPointWithoutAMarkParcels() {
        PointSymbolizer point = new PointSymbolizer("point", 0, 1000);
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2;
        point.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        point.setMarksBorderWidth(1.5f, metrics);
        assertEquals(3, point.getPointStrokePaint().getStrokeWidth(), 0.001);

        Parcel parcel = Parcel.obtain();
        new PointSymbolizer("no mark", 0, 1000).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNull(new PointSymbolizer(parcel).getPointStyle());
        parcel.recycle();
    }

    @Test
    public void aStyleFileIsTakenOnlyWhenItDrawsSomething() throws Exception {
        Style written = SldHelper.createSimpleStyleForLayer(LayerVectorType.LINE, helper);
        File sld = new File(context.getCacheDir(), "roads.sld");
        Files.write(sld.toPath(), written.getSldXml().getBytes("UTF-8"));
        Style read = SldHelper.createStyleFromSldFile(helper, sld);
        assertEquals("roads", read.getName());
        assertReadsBack(read, written.getName());

        Files.write(sld.toPath(), "<StyledLayerDescriptor xmlns=\"http://www.opengis.net/sld\"><NamedLayer/></StyledLayerDescriptor>".getBytes("UTF-8"));
        assertNull(SldHelper.createStyleFromSldFile(helper, sld));
    }
}
