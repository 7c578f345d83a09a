package cz.dorvezo.softphone.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/**
 * Puts the home screen's own views on its toolbar: the history filter text and the search field.
 */
public class HomeActionBarAdapter {

    /**
     * An activity whose toolbar carries a {@link HomeActionBarAdapter}.
     */
    public interface HomeActionBarActivity {
        HomeActionBarAdapter getHomeActionBarAdapter();
    }

    /**
     * Receives the search text whenever it changes.
     */
    public interface OnQueryChangedListener {
        void onQueryChanged(@NonNull String query);
    }

    private final TextView mHistoryFilterTextView;

    public HomeActionBarAdapter(@NonNull Toolbar toolbar, @NonNull OnQueryChangedListener listener) {
        View view = LayoutInflater.from(toolbar.getContext())
                .inflate(R.layout.home_action_bar, toolbar, false);
        toolbar.addView(view);
        mHistoryFilterTextView = view.findViewById(R.id.home_history_filter);
        SearchView searchView = view.findViewById(R.id.home_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The text already arrived through onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listener.onQueryChanged(newText);
                return true;
            }
        });
    }

    /**
     * @return the text that shows the history filter and opens its choices when tapped
     */
    public TextView getHistoryFilterTextView() {
        return mHistoryFilterTextView;
    }
}
