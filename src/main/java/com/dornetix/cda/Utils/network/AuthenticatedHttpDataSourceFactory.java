package com.dornetix.cda.Utils.network;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.dornetix.cda.App;
import com.dornetix.cda.Utils.StringUtils;

public class AuthenticatedHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private App app = App.getInstance();

    private final String userAgent;
    private final TransferListener<? super DataSource> transferListener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public AuthenticatedHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.transferListener = listener;
        connectTimeoutMillis = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS;
        readTimeoutMillis = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS;
        allowCrossProtocolRedirects = false;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        defaultRequestProperties.set("userName", this.app.state.user.userName);
        if (StringUtils.isBlank(app.state.user.accessToken)) {
            defaultRequestProperties.set("pwd", this.app.state.user.pwd);
        } else {
            defaultRequestProperties.set("token", this.app.state.user.accessToken);
        }
        defaultRequestProperties.set("uuid", this.app.state.uuid);
        return new DefaultHttpDataSource(
                userAgent,
                null,
                transferListener,
                connectTimeoutMillis,
                readTimeoutMillis,
                allowCrossProtocolRedirects,
                defaultRequestProperties);
    }

    /**
     * Metodo per aggiornare il token nell'header
     */
    public void updateTokenHeader() {
        HttpDataSource.RequestProperties defaultRequestProperties = this.getDefaultRequestProperties();
        if (defaultRequestProperties.getSnapshot().containsKey("token")) {
            String tokenInHeader = defaultRequestProperties.getSnapshot().get("token");
            if (!tokenInHeader.equals(app.state.user.accessToken)) {
                defaultRequestProperties.set("token", this.app.state.user.accessToken);
            }
        }
    }
}
