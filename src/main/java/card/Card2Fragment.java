package card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.archiSevilla.R;

/**
 * Card variant that differs from CardFragment only in its layout and item key.
 */
public class Card2Fragment extends CardFragment {

	/**
	 * Creates a new instance of this fragment.
	 *
	 * @return A new instance of fragment Card2Fragment.
	 */
	public static Card2Fragment newInstance2() {
		Card2Fragment fragment = new Card2Fragment();
		return fragment;
	}

	public Card2Fragment() {
		// Required empty public constructor
	}

	@Override
	protected String getItemKey() {
		return "Card2Fragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rv = inflater.inflate(R.layout.fragment_jgview_05_card_2, container, false);
		// bindCard looks views up by id, so this layout must provide the same ids to enable each
		// feature.
		return bindCard(rv, loadData());
	}

}
