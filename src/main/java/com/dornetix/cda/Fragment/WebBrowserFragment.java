/*
 * Hosts an in-app web browser made of a URL field, back, forward, go and share buttons, and a
 * WebView with JavaScript and zoom enabled. All buttons share one click handler that dispatches on
 * a colon-separated view tag. When the fragment is created with a command and data, the view posts
 * the data to the server address joined with the command as soon as it is built. It also acts as a
 * sync callback: it locks rotation while a task runs and checks InsertPresence responses. It
 * receives status messages of the form id:text.
 */
package com.dornetix.cda.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

public class WebBrowserFragment extends BaseFragment implements View.OnClickListener, SyncCallback, TextView.OnEditorActionListener {

    /**
     * Set in onCreateView and destroyed and nulled in onDestroyView. onPause and onResume use it
     * without checks, relying on that lifecycle order.
     */
    private WebView webView = null;
    /**
     * Assigned in onResume; until then the WebView callbacks skip both the progress display and
     * the error toast.
     */
    private Activity hostActivity;
    private EditText urlEditText;
    private ImageButton goButton;
    private String command;
    private String data;

    /**
     * The cast requires the host activity to be MainActivity.
     */
    private void refreshMainActivity () {
        ((MainActivity)getActivity()).getActiveToolbarView();
    }
    /**
     * Create minimal WebBrowserFragment
     */
    public static WebBrowserFragment newInstance() {
        return newInstanceWithCommand("", "");
    }

    /**
     * Create instance of WebBrowserFragment initialized with command and data to execute
     */
    public static WebBrowserFragment newInstanceWithCommand(String command, String data) {
        WebBrowserFragment fragment = new WebBrowserFragment();
        Bundle b = new Bundle();
        // This key must match the one read back in onCreate.
        b.putString("SERVICECOMAND", command);
        b.putString("DATA", data);
        fragment.setArguments(b);
        return fragment;
    }


    @Override
    public void onStatus(int i, String msg) {
        try {
            // A message without a colon has no second part, so reading index 1 throws and the
            // catch logs it.
            String[] msgSplitted = msg.split(":");
            String id = msgSplitted[0];
            String message = msgSplitted[1];
            if (id == null || message == null) return;
            switch (id) {
                case "PRESENCE":
                    // PRESENCE shows a loading message through the handler rather than directly.
                    handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + e.getMessage());
        }
    }

    @Override
    public void onTaskStart() {
        // Rotation stays locked from task start until onProgress unlocks it.
        applyRotationLock();
    }

    @Override
    public void onProgress(String response, String action) {
        // The refresh runnable is posted first, for every action.
        handler.post(getRefreshRunnable());
        switch (action) {
            case "InsertPresence":
                Log.d("CDALOG", "INSERT_PRESENCE response:" + response);
                try {
                    // A response that parses but is not OK and a response that fails to parse are
                    // both handed to handleErrorResponse.
                    if (!SyncResponseParser.isResponseOk(response)) {
                        handleErrorResponse(response);
                    }
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(response);
                }
                break;
            default:
        }
        // Unlocks orientation after every progress callback, whatever the action.
        unlockOrientation();
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onClick(View v) {
        try {
            // Tags have the form ID:args. A missing tag, or one without a colon, throws and
            // reaches the catch, which calls showMessage with null.
            String[] command = v.getTag().toString().split(":");
            String id = command[0];
            String args = command[1];
            if (id == null || args == null) return;
            switch (id) {
                case "BACK":
                    if (webView.canGoBack()) webView.goBack();
                    break;
                case "FORWARD":
                    if (webView.canGoForward()) webView.goForward();
                    break;
                case "REFRESH":
                    try {
                        // Hiding the keyboard is best effort; a failure is logged and the address
                        // is still loaded.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
                    } catch (Exception e) {
                        Log.e("CDALOG", "Error dismiss soft keyboard");
                    }
                    String address = urlEditText.getText().toString();
                    if (!address.isEmpty()) {
                        if (!address.startsWith("http://") && !address.startsWith("https://")) {
                            address = "http://" + address;
                        }
                        // A case-insensitive match with the current URL reloads the page instead
                        // of loading it again. An empty field does nothing.
                        if (!address.equalsIgnoreCase(webView.getUrl()))
                            webView.loadUrl(address);
                        else
                            webView.reload();
                    }
                    break;
                case "SHARE":
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            showMessage(null);
            Log.d("CDALOG", "ERROR:" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // Missing keys default to empty strings.
            command = b.getString("SERVICECOMAND", "");
            data = b.getString("DATA", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_browser, container, false);
        urlEditText = view.findViewById(R.id.etURL);
        urlEditText.setOnEditorActionListener(this);
        webView = view.findViewById(R.id.wvBrowser);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    if (hostActivity != null)
                        hostActivity.setProgress(newProgress * 1000); // 100 possible positions * 1000 = 0 to 100000
                } catch (Exception e) {
                    Log.e("CDALOG", "Error displaying browser progress");
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // do nothing more (don't display message in toast)
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // The field is overwritten only when its isDirty returns false.
                    if (urlEditText != null && url != null && !urlEditText.isDirty())
                        urlEditText.setText(url);
                } catch (Exception e) {
                    Log.e("CDALOG", "Error getting requested address");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    if (hostActivity != null)
                        Toast.makeText(hostActivity, getString(R.string.label_browser_error) + description, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("CDALOG", "Error displaying browser error");
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (urlEditText != null && url != null && !urlEditText.isDirty())
                        urlEditText.setText(url);
                } catch (Exception e) {
                    Log.e("CDALOG", "Error getting requested address");
                }
                // Returning false lets the WebView load the URL itself; the override only mirrors
                // the URL into the field.
                return false;
            }
        });
        view.findViewById(R.id.iBackWebBrowser).setOnClickListener(this);
        view.findViewById(R.id.iForwardWebBrowser).setOnClickListener(this);
        goButton = view.findViewById(R.id.iGoToWebBrowser);
        goButton.setOnClickListener(this);
        view.findViewById(R.id.iShareWebBrowser).setOnClickListener(this);
        // Open URL if command and data are set
        if (!StringUtils.isBlank(command) && !StringUtils.isBlank(data)) {
            // Without server info the URL is a bare slash followed by the command.
            String url = String.format("%s/%s",
                    App.getInstance().state.serverInfo != null ? App.getInstance().state.serverInfo.serverAddress : "",
                    command);
            // getBytes encodes the data with the platform default charset.
            webView.postUrl(url, data.getBytes());
        }
        refreshMainActivity();
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next, Done and Go all act as a tap on the go button, so submitting from the keyboard
        // follows the same onClick path.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
            goButton.performClick();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Nulling the field after destroying means the next onCreateView builds a fresh
            // WebView.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        app.state.currentScreen = "BROWSER";
        // Captured here for the WebView callbacks to use.
        this.hostActivity = getActivity();
        // getView is non-null here since onResume follows onCreateView. The bar is tinted only if
        // the layout contains it.
        View webBrowserBackgroundMenu = (View) getView().findViewById(R.id.WebBrowserBarBackground);
        if (webBrowserBackgroundMenu != null) webBrowserBackgroundMenu.setBackgroundColor(ThemeStorage.getAccentColor());

    }
}
