/*
 * A POI list adapter that adds nothing of its own; the constructor passes the list, fields and
 * context straight to PoiListAdapter.
 */
package app.zendano;

import android.content.Context;

import app.guide.Poi;
import app.poi.view.PoiListAdapter;

import java.util.List;

public class ViveAdapter extends PoiListAdapter {

    
    public ViveAdapter(List<Poi> poiList, int fields, Context _context) {
        super(poiList, fields, _context);
    }
    
}
