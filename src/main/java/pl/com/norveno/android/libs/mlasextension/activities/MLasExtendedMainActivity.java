package pl.com.norveno.android.libs.mlasextension.activities;

import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;

public class MLasExtendedMainActivity extends MLasMainActivity {
}
