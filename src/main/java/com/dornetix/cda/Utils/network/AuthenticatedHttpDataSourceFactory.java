/*
 * Builds ExoPlayer HTTP data sources that send the current user's credentials and device id as
 * request headers, read from the app state each time a source is created. The headers go into the
 * factory's shared default request properties, so they stay set for later sources, and
 * updateTokenHeader refreshes the token header in that same map.
 */
package com.dornetix.cda.Utils.network;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.dornetix.cda.App;
import com.dornetix.cda.Utils.StringUtils;

public class AuthenticatedHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    /**
     * Captured once per factory; the principal and device id are read through it on every
     * createDataSourceInternal call, so they reflect the state at that moment.
     */
    private App app = App.getInstance();

    private final String userAgent;
    private final TransferListener transferListener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public AuthenticatedHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
        this.transferListener = listener;
        // Fixed to ExoPlayer's defaults with cross-protocol redirects off; this constructor offers
        // no way to change them.
        connectTimeoutMillis = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS;
        readTimeoutMillis = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS;
        allowCrossProtocolRedirects = false;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        defaultRequestProperties.set("userName", this.app.state.principal.userName);
        // A blank access token falls back to sending the password; otherwise the token is sent
        // instead.
        if (StringUtils.isBlank(app.state.principal.accessToken)) {
            defaultRequestProperties.set("pwd", this.app.state.principal.pwd);
        } else {
            defaultRequestProperties.set("token", this.app.state.principal.accessToken);
        }
        defaultRequestProperties.set("uuid", this.app.state.deviceId);
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(
                userAgent,
                connectTimeoutMillis,
                readTimeoutMillis,
                allowCrossProtocolRedirects,
                defaultRequestProperties);
        if (transferListener != null)
            dataSource.addTransferListener(transferListener);
        return dataSource;
    }

    /**
     * Metodo per aggiornare il token nell'header
     */
    public void updateTokenHeader() {
        HttpDataSource.RequestProperties defaultRequestProperties = this.getDefaultRequestProperties();
        // Replaced only when a token header was already set, so a factory that has so far sent
        // only a password is left as it is.
        if (defaultRequestProperties.getSnapshot().containsKey("token")) {
            String tokenInHeader = defaultRequestProperties.getSnapshot().get("token");
            if (!tokenInHeader.equals(app.state.principal.accessToken)) {
                defaultRequestProperties.set("token", this.app.state.principal.accessToken);
            }
        }
    }
}
