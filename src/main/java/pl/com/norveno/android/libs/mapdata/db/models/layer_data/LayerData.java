package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

/**
 * The data of a layer of one type, in its own table; a layer row points at it.
 */
public interface LayerData {
    int getId();
}
