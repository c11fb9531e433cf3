/*
 * Receives a file opened with or shared to the app, records its URI in the shared import state,
 * and then closes itself. When this is the task root it starts LoginActivity; otherwise it caches
 * the file for the running session.
 */
package com.dornetix.cda.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dornetix.cda.App;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda3.R;

public class EntryActivity extends CdaBaseActivity {
  private App app2;
  @Override
  public void onStatus(int what, String message) {
    // not needed here
  }

  /**
   * Handles ACTION_VIEW (data URI) and ACTION_SEND (EXTRA_STREAM extra). Other actions, or missing
   * data or extras, leave the import state untouched.
   */
  private void handleIncomingIntent() {
    if (getIntent() == null || getIntent().getAction() == null) return;
    if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
      if (getIntent().getData() == null) return;
      app2.state.importFile.setPathExternalFile(this, getIntent().getData());
    } else if(getIntent().getAction().equals(Intent.ACTION_SEND)) {
      if (getIntent().getExtras() == null) return;
      Object uri = getIntent().getExtras().get(Intent.EXTRA_STREAM);
      app2.state.importFile.setPathExternalFile(this, (Uri) uri);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_entry);

    // Must be set before handleIncomingIntent, which writes through app2.
    app2 = (App) getApplication();

    setTitle("");

    // Receive and execute incoming intent
    handleIncomingIntent();

    // In both branches the activity finishes right after its one step.
    if (isTaskRoot()) { // If activity is the task root, start from the login
      startActivity(new Intent(this, LoginActivity.class));
      finish();
    } else {
      // Cache the opened external file
      FileUtils.cacheOpenedExternalFile(app2);
      finish();
    }
  }
}
