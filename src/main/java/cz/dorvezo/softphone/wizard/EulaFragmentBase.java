/*
 * Shows the EULA as a wizard page and records agreement. The page stays in the wizard until the
 * shared eulaAgreed flag is set; pressing the agree button sets it, notifies the context and lets
 * the wizard move on at once. The page body is HTML taken from the theme, shown in a web view with
 * a progress bar until loading ends.
 */
package cz.dorvezo.softphone.wizard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

public class EulaFragmentBase extends WizardFragment {

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The EULA view replaces the standard title, text and image page built by the superclass.
        return getEulaView();
    }

    @Override
    public boolean shouldBeShown() {
        return !GuiContext.instance().eulaAgreed.get();
    }

    @Override
    protected boolean onAgree() {
        GuiContext.instance().eulaAgreed.set(true);
        GuiContext.instance().eulaProcessed();
        return true;
    }

    /**
     * Returns {@link View} that shows EULA.
     *
     * @return {@link View} showing EULA
     */
    protected View getEulaView() {
        View parent = getActivity().getLayoutInflater().inflate(R.layout.eula_layout, null);
        WebView eulaWebView = parent.findViewById(R.id.eula_web_web);
        ProgressBar progressBar = parent.findViewById(R.id.progress_bar);

        eulaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is hidden 100 ms after the page finishes loading, posted on the
                // shared handler.
                AndroidUtil.handler.postDelayed(()->{
                    progressBar.setVisibility(View.GONE);
                }, 100);
            }
        });
        eulaWebView.loadData(Util.getEulaFromTheme(), "text/html", "UTF-8");
        return parent;
    }
}
