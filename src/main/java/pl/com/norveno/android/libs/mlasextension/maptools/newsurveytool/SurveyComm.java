package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.content.Intent;

/**
 * What the screens a survey opens tell the survey tool: the result of its attributes' screen.
 */
public interface SurveyComm {
    void onSaveSurveyResult(int resultCode, Intent data);
}
