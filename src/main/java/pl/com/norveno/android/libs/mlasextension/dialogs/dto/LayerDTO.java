package pl.com.norveno.android.libs.mlasextension.dialogs.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A measurement layer as the SatMonitor sync sees it: the server's description, the counts of
 * objects to send and to download, the date range and the user's choices.
 */
public class LayerDTO implements Serializable {
    public String layerName;
    public String layerFile;
    public String accessCd;
    public boolean isCreator;
    public String measureGroup;
    public int vectorsToDownload;
    public int vectorsToSend;
    public Integer layerCRS;
    public String syncFrom;
    public String syncTo;
    public boolean isSelected;
    public boolean toDelete;
    public List<AttributeDTO> attribute;
}
