/*
 * Base for dialogs that are shown through a shared DialogQueue by priority instead of directly,
 * and that report every dismissal back to that queue. showWithPriority records whether the dialog
 * is a blocker and enqueues it, while subclasses implement showDialog for the real display.
 */
package com.dornetix.cda.Dialog;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Helpers.DialogQueue;

public abstract class PriorityDialogFragment extends DialogFragment {
    /**
     * Set when the dialog is enqueued and passed back on dismissal, so the queue knows whether a
     * blocker ended.
     */
    private boolean blocking = false;

    public abstract void showDialog(FragmentManager manager, String tag);

    public void showDefault(@NonNull PriorityDialogFragment dialog, @NonNull FragmentManager manager, @Nullable String tag){
        showWithPriority(dialog, manager, tag, DialogQueue.Priority.MEDIUM);
    }

    public void showWithPriority(@NonNull PriorityDialogFragment dialog,
                                 @NonNull FragmentManager manager,
                                 @Nullable String tag,
                                 @NonNull DialogQueue.Priority priority) {
        blocking = priority.equals(DialogQueue.Priority.BLOCKER);
        DialogQueue.getInstance().enqueue(dialog, manager, tag, priority);
    }

    @Override
    public void dismiss() {
        // The finally block reports the dismissal even if the superclass call throws, so the queue
        // is not left waiting.
        try {
            super.dismiss();
        } finally {
            DialogQueue.getInstance().onDialogDismissed(blocking);
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss();
        } finally {
            DialogQueue.getInstance().onDialogDismissed(blocking);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
        } finally {
            DialogQueue.getInstance().onDialogDismissed(blocking);
        }
    }
}
