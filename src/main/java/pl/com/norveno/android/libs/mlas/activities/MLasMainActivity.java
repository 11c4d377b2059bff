package pl.com.norveno.android.libs.mlas.activities;

import android.os.Bundle;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The main map screen of the open project.
 */
public class MLasMainActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_name) + " - " + AppProperties.getInstance().getCurrentProjectName());
    }
}
