package pl.com.norveno.android.libs.mlasextension.dialogs.dto;

import java.io.Serializable;

/**
 * A layer attribute as the SatMonitor server describes it.
 */
public class AttributeDTO implements Serializable {
    public String fieldName;
    public String fieldType;
    public int fieldLength;
}
