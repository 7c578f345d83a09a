/*
 * Adapts a subclass's list of entries to a RecyclerView list that has one fixed header row on top.
 * Each adapter position is shifted by one. Position 0 maps to the view given in setHeaderView, and
 * position n maps to entry n - 1 for the subclass's count, create and bind methods. setHeaderView
 * has to be called before the list first creates its header row.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView adapter of a detail screen: position 0 is the header view, the entries follow.
 */
public abstract class DetailActivityAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ENTRY = 1;

	protected LayoutInflater mInflater;
	private View mHeaderView;


	public DetailActivityAdapter(Context pContext) {
		mInflater = LayoutInflater.from(pContext);
	}


	public void setHeaderView(View pHeaderView) {
		mHeaderView = pHeaderView;
		// Asks the list to rebuild its rows so the new header view is picked up.
		notifyDataSetChanged();
	}


	protected abstract int getEntriesCount();
	public abstract VH onCreateEntryViewHolder(ViewGroup pParent);
	public abstract void onBindEntryViewHolder(VH pHolder, int pPosition);


	@Override
	public int getItemViewType(int pPosition) {
		// Only the top row is the header, so every later position is an entry, whatever the
		// subclass returns.
		return pPosition == 0 ? TYPE_HEADER : TYPE_ENTRY;
	}


	@Override
	public int getItemCount() {
		// The extra one is the header row, so 3 entries give 4 items, and an empty entry list
		// still shows the header.
		return getEntriesCount() + 1;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
		if (pViewType == TYPE_HEADER) {
			// The header is inflated without a parent, so it gets full-width parameters here.
			if (mHeaderView.getLayoutParams() == null) {
				mHeaderView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return new HeaderHolder(mHeaderView);
		}
		return onCreateEntryViewHolder(pParent);
	}


	@Override
	@SuppressWarnings("unchecked")
	public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {
		// The header holder wraps the caller's view as it is, so there is nothing to bind.
		if (pPosition == 0) {
			return;
		}
		// Adapter positions are turned into entry indexes by taking off the header: position 1
		// binds entry 0.
		onBindEntryViewHolder((VH) pHolder, pPosition - 1);
	}


	/**
	 * A bare holder for the header view, with no fields because the header is never bound.
	 */
	private static class HeaderHolder extends RecyclerView.ViewHolder {
		HeaderHolder(View pItemView) {
			super(pItemView);
		}
	}
}
