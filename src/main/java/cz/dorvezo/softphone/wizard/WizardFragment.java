package cz.dorvezo.softphone.wizard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

/**
 * Base for wizard pages. Subclasses put a title string resource, a text string and a drawable
 * resource in the arguments under KEY_TITLE, KEY_TEXT and KEY_IMAGE.
 */
public abstract class WizardFragment extends Fragment {
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_TEXT = "text";
    protected static final String KEY_IMAGE = "image";
    protected static final String STATE_WAS_SHOWN = "wasShown";
    protected boolean mWasShown = false;

    public boolean isWasShown() {
        return mWasShown;
    }

    public void setWasShown(boolean wasShown) {
        mWasShown = wasShown;
    }

    /**
     * Called to determine if this fragment should be shown.
     *
     * @return <code>true</code> if fragment should be show, <code>false</code> otherwise.
     */
    protected abstract boolean shouldBeShown();

    /**
     * Called when fragment is accepted.
     *
     * @return <code>true</code> if fragment was accepted, <code>false</code> otherwise.
     */
    protected abstract boolean onAgree();

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.wizard_fragment, container, false);
        Bundle args = getArguments();
        // Without arguments, the layout keeps its default content.
        if (args != null) {
            ((TextView) view.findViewById(R.id.title)).setText(AndroidUtil.getString(args.getInt(KEY_TITLE)));
            ((TextView) view.findViewById(R.id.text)).setText(args.getString(KEY_TEXT));
            ((ImageView) view.findViewById(R.id.image)).setImageResource(args.getInt(KEY_IMAGE));
        }
        return view;
    }

    /**
     * @return Whether this {@link WizardFragment} should be displayed to the user. This value is
     * based off of the result of {@link #shouldBeShown()} logically or-ed agains the value of
     * {@link #mWasShown}. This flag is used to guard against the scenario in which a
     * permission was just granted and hence {@link #shouldBeShown()} starts returning
     * <code>false</code>.
     */
    public boolean showFragment() {
        // Once displayed, a page stays in the wizard. Otherwise refreshFragmentsList would remove
        // the current page as soon as its permission is granted.
        return shouldBeShown() || mWasShown;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shown flag survives recreation. It is restored only in onActivityCreated, so until
        // then it reads as false.
        outState.putBoolean(STATE_WAS_SHOWN, mWasShown);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            mWasShown = savedInstanceState.getBoolean(STATE_WAS_SHOWN);
    }
}
