/*
 * Shows a progress bar that the user cannot cancel and that advances on its own. Once the view
 * exists, a task on a single-thread executor raises progress by one every 50 ms. It posts each
 * value to a main-looper Handler, which sets the bar. completeProgress jumps to 100 and dismisses;
 * onDestroy stops the task by shutting the executor down. progress is volatile and is written
 * under the instance lock, both by the worker and by completeProgress.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda3.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProgressDialog2 extends PriorityDialogFragment {

    public static final String TAG = ProgressDialog2.class.getSimpleName();

    /**
     * Holds the last instance built by createInstance; show uses it.
     */
    private static ProgressDialog2 currentInstance;
    private ExecutorService executor;
    private ProgressBar progressBar;
    private volatile int progress = 0;
    private TextView titleLabel;

    /**
     * Bound to the main looper because the ProgressBar may only be changed on the UI thread;
     * values that arrive before the view exists are dropped.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(progressBar!=null)
                progressBar.setProgress(msg.arg1);
        }
    };
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 0 and sleeping 50 ms per step, the bar reaches 100 after about five
            // seconds, unless the thread is interrupted first.
            while (progress<=100 && !Thread.currentThread().isInterrupted()){
                Message message = new Message();
                // The increment and the captured value share the lock, so the message carries the
                // exact value this step wrote.
                synchronized (ProgressDialog2.this) {
                    progress++;
                    message.arg1 = progress;
                }
                progressHandler.sendMessage(message);
                SystemClock.sleep(50);
            }
        }
    };

    public static ProgressDialog2 createInstance(){
        currentInstance = new ProgressDialog2();
        return currentInstance;
    }

    @Override
    public void showDialog(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager,tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The executor is made here, so onViewCreated can only submit the task after onCreate.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker, which ends its loop at the next check.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_progress_bar, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressLoadDocument);
        titleLabel = (TextView)rootView.findViewById(R.id.tvLabelLoadingDocument);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Started once the view exists, so progressBar is already set when the first message
        // arrives.
        executor.execute(progressTask);
    }

    public void completeProgress(){
        // With no view yet, only the dismiss below happens.
        if(progressBar!=null) {
            Message m = new Message();
            synchronized (this) {
                // Raising progress to 100 brings the worker loop to its end within one more step.
                progress = 100;
            }
            m.arg1 = 100;
            progressHandler.sendMessage(m);
        }
        dismiss();
    }

    public int getProgress(){
        return progress;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        showDefault(currentInstance,fragmentManager,tag);
    }

    public void setLoadingText(String text){
        // Before onCreateView the label is null and the text is dropped.
        if(titleLabel!=null)
            titleLabel.setText(text);
    }
}
