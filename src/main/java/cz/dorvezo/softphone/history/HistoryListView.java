package cz.dorvezo.softphone.history;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The history list. It asks for the next page when its last row comes into view, and opens a
 * group's detail on tap (or toggles the row's selection in edit mode).
 */
public class HistoryListView extends ListView {

    public interface LoadStreamsListener {
        void loadStreams();
    }

    private LoadStreamsListener mLoadStreamsListener;
    private boolean mLoading;
    /**
     * Row count when this view asked for the next page, or -1 when the last load was started by
     * someone else (a first page or a reload).
     */
    private int mCountAtRequest = -1;
    /**
     * False once a requested page added no rows: the list has reached the end of the history.
     */
    private boolean mMoreAvailable = true;

    public HistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    requestNextPage(totalItemCount);
                }
            }
        });

        setOnItemClickListener((parent, view, position, id) -> {
            HistoryAdapter adapter = (HistoryAdapter) getAdapter();
            if (adapter.isEditMode()) {
                adapter.toggleSelected(position);
                adapter.notifyDataSetChanged();
            }
            else {
                Intent intent = new Intent(getContext(), HistoryDetailActivity.class);
                intent.putExtra(HistoryDetailActivity.EXTRA_HISTORY_GROUP, (Parcelable) adapter.getItem(position));
                getContext().startActivity(intent);
            }
        });
    }

    public void setLoadStreamsListener(LoadStreamsListener listener) {
        mLoadStreamsListener = listener;
    }

    /**
     * Called after every load, whoever started it.
     */
    public void finishLoading() {
        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        mMoreAvailable = mCountAtRequest < 0 || count > mCountAtRequest;
        mCountAtRequest = -1;
        mLoading = false;
    }

    private void requestNextPage(int count) {
        if (mLoading || !mMoreAvailable || mLoadStreamsListener == null) {
            return;
        }
        mLoading = true;
        mCountAtRequest = count;
        // Posted, because onScroll also runs in the middle of a layout pass.
        post(() -> mLoadStreamsListener.loadStreams());
    }
}
