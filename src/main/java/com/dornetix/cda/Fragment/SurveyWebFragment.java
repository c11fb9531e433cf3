/*
 * Shows a survey inside a WebView by posting the signed-in user's credentials, the device id and
 * the survey's SURHISTID as a form to the server's SurveyMobileViewer page. onCreate reads the
 * Survey from the arguments and builds the URL and form body. onCreateView sets up the WebView and
 * a client that checks every requested resource. onViewCreated then sends the form, so it relies
 * on onCreate having run first. When a requested URL contains "SurveyActivation", the survey is
 * updated and the fragment removes itself from the back stack.
 */
package com.dornetix.cda.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dornetix.cda.App;
import com.dornetix.cda.Models.Survey;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.UrlUtils;
import com.dornetix.cda3.R;

public class SurveyWebFragment extends BaseFragment {
    Survey survey;

    /**
     * The Survey is stored under "url_survey", which is the same key onCreate reads, so the two
     * must change together.
     */
    public static SurveyWebFragment newInstance(Survey survey) {
        SurveyWebFragment fragment = new SurveyWebFragment();
        Bundle args = new Bundle();
        args.putSerializable("url_survey", survey);
        fragment.setArguments(args);
        return fragment;
    }

    private WebView webView;
    private String surveyUrl;
    private String postData;

    @Override
    public void onStatus(int event, String obj) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            survey = (Survey) getArguments().getSerializable("url_survey");
        }
        // Requires the arguments set by newInstance, because survey is dereferenced here even when
        // no arguments are present.
        this.loadSurveyRequest(survey.SURHISTID);
    }

    private void loadSurveyRequest(String sID){
        // app may not be set yet during onCreate, so the App singleton is used as a fallback.
        if (app == null) app = App.getInstance();
        this.surveyUrl = String.format("%s/%s", app.state.serverInfo.serverAddress, "SurveyMobileViewer");
        // Each value except the fixed platform number goes through UrlUtils.encode before it is
        // joined into a single form body with & separators.
        this.postData = String.format(
            "userName=%s&hashedPwd=%s&pwd=%s&token=%s&platform=%s&uuid=%s&SURHISTID=%s",
            UrlUtils.encode(app.state.principal.userName), UrlUtils.encode(app.state.principal.hashedPwd), UrlUtils.encode(app.state.principal.pwd),  UrlUtils.encode(app.state.principal.accessToken), String.valueOf(3), UrlUtils.encode(app.state.deviceId), UrlUtils.encode(sID)
        );
    }

    // The viewer requests a "SurveyActivation" resource once the survey is started:
    // mark it as active and leave the viewer.
    private void handleSurveyActivation(String resourceUrl){
        if (resourceUrl.contains("SurveyActivation")){
            this.getRefreshRunnable();
            this.survey.Status = 1;
            this.survey.Step = 0;
            // getFragmentManager returns null once the fragment is detached, and the check avoids
            // calling popBackStack then.
            if (getFragmentManager() != null) {
               getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_browser, container, false);
        View vbb = root.findViewById(R.id.WebBrowserBarBackground);
        // The layout is shared with a browser screen, and its bar is hidden here.
        vbb.setVisibility(View.GONE);
        webView = (WebView) root.findViewById(R.id.wvBrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handler.post(getRefreshRunnable());

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                handler.post(getRefreshRunnable());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Every resource the page loads passes through this method, so a matching
                // substring in any of those URLs triggers activation.
                handleSurveyActivation(url);
                return super.shouldInterceptRequest(view, url);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The form is posted only if a URL was built and the WebView was inflated, and postData is
        // sent as bytes in the platform default charset.
        if (StringUtils.isValid(this.surveyUrl) && this.webView != null) {
            handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
            this.webView.postUrl(this.surveyUrl, this.postData.getBytes());
        }
    }

    @Override
    public boolean goBack() {
        // Ignores the WebView's own history and leaves the screen directly, and returning true
        // marks the back press as handled.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }
}
