package com.dornetix.cda.Helpers;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Dialog.PriorityDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only one queued dialog is on screen at a time. Each non-blocker dialog stays in its priority
 * list until onDialogDismissed removes it.
 */
public class DialogQueue {

    /**
     * When a dialog is added to the queue it's show according to priority
     * When the dialog is showed it's still in the queue but no prevails on others dialogs
     * until it's dismissed
     */

    public enum Priority {
        BLOCKER,
        CRITICAL,
        HIGH,
        MEDIUM,
        LOW
    }

    private class QueuedDialog {
        private PriorityDialogFragment dialog;
        private FragmentManager fragmentManager;
        private String tag;

        public void show() {
            dialog.showDialog(fragmentManager, tag);
        }

        private QueuedDialog(PriorityDialogFragment dialog, FragmentManager fragmentManager, String tag) {
            this.dialog = dialog;
            this.fragmentManager = fragmentManager;
            this.tag = tag;
        }
    }

    private Map<Priority, List<QueuedDialog>> queues;
    private QueuedDialog current;

    public static DialogQueue instance;

    private DialogQueue() {
        if(queues == null) {
            queues = new HashMap<>();
            // BLOCKER gets no list. enqueue shows it directly, and both loops skip it, so
            // queues.get(BLOCKER) is never reached.
            queues.put(Priority.CRITICAL, new ArrayList<>());
            queues.put(Priority.HIGH, new ArrayList<>());
            queues.put(Priority.MEDIUM, new ArrayList<>());
            queues.put(Priority.LOW, new ArrayList<>());
        }
    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static DialogQueue getInstance() {
        if(instance == null) {
            instance = new DialogQueue();
        }
        return instance;
    }


    private void showNext() {
        // While a queued dialog is current, newly enqueued dialogs only wait in their lists.
        if(current == null) {
            // values() runs in declaration order, so the head of CRITICAL wins over HIGH, then
            // MEDIUM, then LOW.
            for(Priority priority : Priority.values()) {
                if(!priority.equals(Priority.BLOCKER) && queues.get(priority).size() > 0) {
                    current = queues.get(priority).get(0);
                    current.show();
                    break;
                }
            }
        }
    }

    public void enqueue(PriorityDialogFragment dialog, FragmentManager fragmentManager, String tag, Priority priority) {
        final QueuedDialog queuedDialog = new QueuedDialog(dialog, fragmentManager, tag);
        if(priority.equals(Priority.BLOCKER)) {
            // This dialog never becomes current, so it can appear on top of a queued dialog.
            queuedDialog.show(); // Just show.
        } else {
            queues.get(priority).add(queuedDialog);
            showNext();
        }
    }

    /**
     * When a dialog is dismissed it should always call this method to show the next
     * one in the queue
     *
     * @param isRotation (true if it's a rotation, false for a normal dismiss)
     */

    public void onDialogDismissed(boolean isRotation) {
        // A rotation dismiss keeps current in its list and does not advance the queue.
        if(!isRotation) {
            if(current != null) {
                /* Search and remove before proceeding */
                search:
                for(Priority priority : Priority.values()) {
                    if(!priority.equals(Priority.BLOCKER)) {
                        for(QueuedDialog queue : queues.get(priority)) {
                            // equals is not overridden, so this is an identity match. Breaking
                            // right after remove avoids touching the iterator again.
                            if(current.equals(queue)) {
                                queues.get(priority).remove(queue);
                                break search;
                            }
                        }
                    }
                }
                current = null;
            }
            showNext();
        }
    }
}
