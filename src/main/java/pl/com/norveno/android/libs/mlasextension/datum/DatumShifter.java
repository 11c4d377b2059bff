package pl.com.norveno.android.libs.mlasextension.datum;

import pl.com.norveno.android.gps.DatumShiftDelegate;

public class DatumShifter implements DatumShiftDelegate {
}
