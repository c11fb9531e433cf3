/*
 * Builds user-facing text for denied or requested Android permissions from string resources; each
 * method starts from a generic message and replaces it for specific cases.
 */
package com.dornetix.cda.Helpers;

import android.Manifest;
import android.content.Context;

import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda3.R;

public class PermissionMessages {

    public static GenericDialog buildPermissionDeniedDialog(Context context, int request) {
        String msg = context.getString(R.string.message_permission_denied_cannot_perform_operation);
        // Request code 2 gets its own message; any other code keeps the generic denial text.
        if (request == 2) {
            msg = context.getString(R.string.message_pd_readphonestate_login);
        }

        return GenericDialog.newInstance(0,
                context.getString(R.string.title_permission_denied),
                msg,
                null,
                context.getString(R.string.label_OK),
                null,
                null,
                null,
                null,
                true);
    }

    public static String getPermissionMessage(Context context, String permType) {
        String result = context.getString(R.string.message_generic_permission);

        // Permissions without a case keep the generic message. permType must not be null, because
        // a switch on a null String throws NullPointerException.
        switch (permType) {
            case Manifest.permission.CAMERA:
                result = context.getString(R.string.message_permission_camera);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                result = context.getString(R.string.message_permission_write_external_storage);
                break;
            case Manifest.permission.RECORD_AUDIO:
                result = context.getString(R.string.message_permission_record_audio);
                break;
            case Manifest.permission.READ_PHONE_STATE:
                result = context.getString(R.string.message_permission_read_phone_state);
                break;
        }

        return result;
    }
}
