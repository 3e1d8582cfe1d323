package app.ui;

import com.meldetec.rutando.jg.JGView_00.JGComboView;

/**
 * This interface defines callback for selection of the combo view
 */
public interface ComboSelectionListener {

    /**
     * Called with the combo whose selection changed and the selected path.
     */
    void onSelect(JGComboView combo, String path);

}
