/*
 * Concrete guide menu: inflates its layout and passes it, with the entry from loadData(), to the
 * inherited initView, which builds the package list, guide grid and link gallery.
 */
package app.guide3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.archiSevilla.R;

// Menú con los paquetes de guías
public class GuideMenuFragment extends BaseGuideFragment {

	static public GuideMenuFragment newInstance() {
		return(new GuideMenuFragment());
	}

	// Constructor
	public GuideMenuFragment() {
	}

	@Override
	protected String getItemKey() {
		return("ProjectFragment");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// If the entry is null, initView sets nothing up and returns the bare inflated view.
		View view = inflater.inflate(R.layout.fragment_jgview_02_menu, container, false);
		return(initView(view, loadData()));
	}
}
