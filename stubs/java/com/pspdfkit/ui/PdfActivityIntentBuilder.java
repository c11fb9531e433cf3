// Stand-in for the PSPDFKit SDK (not served here): the intent that opens a document in a PdfActivity.
// The data provider stays in this process (PdfActivity keeps it under a token the intent carries).
package com.pspdfkit.ui;

import android.content.Context;
import android.content.Intent;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.providers.DataProvider;

import java.util.UUID;

public class PdfActivityIntentBuilder {
    private final Context context;
    private final DataProvider dataProvider;
    private Class<? extends PdfActivity> activityClass = PdfActivity.class;
    private PdfActivityConfiguration configuration;

    private PdfActivityIntentBuilder(Context context, DataProvider dataProvider) {
        this.context = context;
        this.dataProvider = dataProvider;
    }

    public static PdfActivityIntentBuilder fromDataProvider(Context context, DataProvider dataProvider) {
        return new PdfActivityIntentBuilder(context, dataProvider);
    }

    public PdfActivityIntentBuilder activityClass(Class<? extends PdfActivity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public PdfActivityIntentBuilder configuration(PdfActivityConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public Intent build() {
        String token = UUID.randomUUID().toString();
        PdfActivity.DATA_PROVIDERS.put(token, dataProvider);
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(PdfActivity.EXTRA_DATA_PROVIDER, token);
        intent.putExtra(PdfActivity.EXTRA_CONFIGURATION,
                configuration != null ? configuration : new PdfActivityConfiguration.Builder(context).build());
        return intent;
    }
}
