/*
 * Shows a POI list with its own layout, fed by a ViveAdapter. newInstance hands over the adapter
 * and groups before any view exists. onCreateView then inflates the layout, and bindViews attaches
 * the data from loadData.
 */
package app.zendano;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.archiSevilla.R;

import app.guide.PoiGroup;
import app.poi.view.PoiListFragment;

import java.util.List;

public class ZendaNoFragment extends PoiListFragment {

    public static ZendaNoFragment newInstance(ViveAdapter poiAdapter, List<PoiGroup> groups) {
        ZendaNoFragment fragment = new ZendaNoFragment();
        fragment.setPoiAdapter(poiAdapter, groups);
        
        return fragment;
    }
    
    
    @Override
    protected String getItemKey() {
        // Constant key that this fragment returns to PoiListFragment.
        return "ZendaNoFragment";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentview = inflater.inflate(R.layout.fragment_zendano, container, false);
        fragmentview = bindViews(fragmentview, loadData());

        return fragmentview;
    }
}
