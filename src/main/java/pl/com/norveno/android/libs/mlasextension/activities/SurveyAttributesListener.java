package pl.com.norveno.android.libs.mlasextension.activities;

import pl.com.norveno.android.amldata.LayerAttributeValue;

/**
 * What the survey form's attribute rows ask of their screen.
 */
public interface SurveyAttributesListener {
    void openMultimediaAttribute(LayerAttributeValue attribute);

    void addNewMultimediaItem(LayerAttributeValue attribute);

    void openQrBarcodeScanner(LayerAttributeValue attribute);
}
