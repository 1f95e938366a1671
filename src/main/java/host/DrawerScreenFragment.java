package host;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.moto.R;

/**
 * A drawer screen added beside Practice and Settings: its title goes through the host, and of the
 * toolbar items it shows search when asked and at most one own item (0 for none).
 */
public abstract class DrawerScreenFragment extends Fragment {

    protected HostActivity host;
    private final String title;
    private final boolean searchVisible;
    private final int ownMenuItemId;

    protected DrawerScreenFragment(String title, boolean searchVisible, int ownMenuItemId) {
        this.title = title;
        this.searchVisible = searchVisible;
        this.ownMenuItemId = ownMenuItemId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            host = (HostActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(searchVisible);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(ownMenuItemId == R.id.learning_curve_menu_item);
        menu.findItem(R.id.case_studies_info_item).setVisible(ownMenuItemId == R.id.case_studies_info_item);
        // An open search box takes the toolbar's place, restore button included.
        if (!menu.findItem(R.id.action_search).isActionViewExpanded()) {
            host.setRestorePurchaseVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        host.setToolbarTitle(title, false);
    }
}
