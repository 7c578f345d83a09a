package cz.dorvezo.softphone.app;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

/**
 * A home page whose list can be switched into an edit mode, where rows are selected and the
 * selection deleted from the toolbar's delete action.
 */
public abstract class EditModeFragment extends Fragment {

	/** Toolbar action that deletes the selection; shown only in edit mode. */
	public static final int MENU_DELETE_SELECTED = Menu.FIRST + 100;

	private boolean mEditMode;

	/**
	 * Called by the host when the page is shown.
	 */
	protected void onSelected() {
		getActivity().getWindow().setSoftInputMode(getSoftInputMode());
	}

	/**
	 * Called by the host when the page stops being shown.
	 */
	protected void onDeselected() {
	}

	/**
	 * @return the soft input mode the host window uses while this page is shown
	 */
	protected int getSoftInputMode() {
		return WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
	}

	protected boolean isEditMode() {
		return mEditMode;
	}

	protected void toggleEditMode() {
		setEditMode(!mEditMode);
	}

	protected void exitEditMode() {
		setEditMode(false);
	}

	private void setEditMode(boolean pEditMode) {
		mEditMode = pEditMode;
		EditModeAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.setEditMode(pEditMode);
			adapter.notifyDataSetChanged();
		}
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	protected HomeActionBarAdapter getHomeActionBarAdapter() {
		return ((HomeActionBarAdapter.HomeActionBarActivity) getActivity()).getHomeActionBarAdapter();
	}

	@Override
	public void onCreateOptionsMenu(Menu pMenu, MenuInflater pInflater) {
		super.onCreateOptionsMenu(pMenu, pInflater);
		MenuItem delete = pMenu.add(Menu.NONE, MENU_DELETE_SELECTED, Menu.NONE, R.string.delete);
		delete.setIcon(R.drawable.ic_delete_white);
		delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Handled here, because a subclass's onOptionsItemSelected need not pass unknown items on.
		delete.setOnMenuItemClickListener(item -> {
			deleteSelectedItems();
			exitEditMode();
			return true;
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);
		MenuItem delete = pMenu.findItem(MENU_DELETE_SELECTED);
		if (delete != null)
			delete.setVisible(mEditMode);
	}

	/**
	 * Deletes what the user selected in edit mode.
	 */
	public abstract void deleteSelectedItems();

	protected abstract RemoteUser getEventForId(Integer pItemId);

	protected abstract EditModeAdapter getAdapter();

	protected abstract int getEditModeType();

	/**
	 * The search text typed in the home toolbar.
	 */
	public abstract void updateQueryString(String pQueryString);

	/**
	 * An adapter whose rows can be selected while in edit mode. The selection is kept as row
	 * positions.
	 */
	public abstract static class EditModeAdapter extends BaseAdapter {

		private boolean mEditMode;
		private final TreeSet<Integer> mSelected = new TreeSet<>();

		public boolean isEditMode() {
			return mEditMode;
		}

		/**
		 * Leaving edit mode clears the selection.
		 */
		public void setEditMode(boolean pEditMode) {
			mEditMode = pEditMode;
			if (!pEditMode)
				mSelected.clear();
		}

		public void toggleSelected(int pPosition) {
			if (!mSelected.remove(pPosition))
				mSelected.add(pPosition);
		}

		public boolean isSelected(int pPosition) {
			return mSelected.contains(pPosition);
		}

		/**
		 * @return the selected positions, highest first. The list is reloaded only after the
		 * deletion, so the positions stay those the user selected.
		 */
		public ArrayList<Integer> getEventsToDelete() {
			ArrayList<Integer> positions = new ArrayList<>(mSelected);
			Collections.reverse(positions);
			return positions;
		}
	}
}
