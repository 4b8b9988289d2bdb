/*
 * Shows the page at AppDataManager's info link in a WebView and reloads it whenever the link
 * changes. The fragment registers as the link listener while its view exists, so a link that
 * arrives after the view is built still gets loaded. A progress bar shows on the first page start
 * only and hides when any page finishes or fails.
 */
package com.zenmenex.mfp.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenmenex.mfp.R;
import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.utility.Logger;

public class InfoFragment extends Fragment implements AppDataManager.InfoLinkListener {

    private WebView wvInfo;
    private ProgressBar pbInfo;

    /**
     * Cleared on the first page start, so later loads, such as after a link change or in-page
     * navigation, show no progress bar.
     */
    private boolean firstStart = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgm_info, container, false);

        AppDataManager.setInfoLinkListener(this);

        wvInfo = view.findViewById(R.id.wvInfo);
        pbInfo = view.findViewById(R.id.pbInfo);

        wvInfo.getSettings().setJavaScriptEnabled(true);
        wvInfo.getSettings().setSaveFormData(false);
        wvInfo.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if( firstStart ){
                    firstStart = false;
                    pbInfo.setVisibility(View.VISIBLE);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Hidden on every finish, including loads that started without showing it.
                pbInfo.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback reports failures for any resource, not only the main page, so a
                // failed subresource also hides the bar.
                pbInfo.setVisibility(View.GONE);
                super.onReceivedError(view, request, error);
            }
        } );
        wvInfo.setWebChromeClient(new WebChromeClient());

        Logger.log("InfoFragment", "load infoLink: " + AppDataManager.getInfoLink());
        // May still be the initial link if the server response has not arrived; onLinkChanged then
        // loads the new one.
        wvInfo.loadUrl(AppDataManager.getInfoLink());

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newer view may have registered already (a restart creates the new activity first).
        AppDataManager.removeInfoLinkListener(this);
    }

    @Override
    public void onLinkChanged() {
        Logger.log("InfoFragment", "onLinkChanged infoLink: " + AppDataManager.getInfoLink());
        // wvInfo is set only after onCreateView has run.
        if( wvInfo != null) {
            wvInfo.loadUrl(AppDataManager.getInfoLink());
        }
    }
}
