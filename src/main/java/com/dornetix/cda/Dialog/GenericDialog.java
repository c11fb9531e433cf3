/*
 * Builds a themed dialog with an optional title, an optional message and up to three text buttons,
 * and routes each button press by the string tag attached to that button. newInstance stores the
 * arguments in a Bundle on one static instance, onCreate copies them into fields, and onCreateView
 * hides every empty part and tags the buttons. onClick either handles a known tag itself, reports
 * a result to the target fragment or forwards the tag to the hosting activity, and then dismisses.
 * onDismiss clears the static instance so that the next newInstance builds a fresh dialog.
 */
package com.dornetix.cda.Dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PasswordRecoveryActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Helpers.DialogQueue;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

public class GenericDialog extends PriorityDialogFragment implements View.OnClickListener {

    /**
     * Caller-facing priority; showWithPriority maps PRIORITARY to DialogQueue BLOCKER and NORMAL
     * to HIGH.
     */
    public enum Priority
    {
        PRIORITARY,
        NORMAL
    }

    /**
     * Shared by newInstance, showWithPriority and onDismiss; while it is non-null, newInstance
     * hands back this same object.
     */
    private static GenericDialog instance = null;

    /**
     * Request identifier passed back through StatusListener.onStatus so the activity can tell
     * which dialog sent a command.
     */
    private int target;

    private String title;
    private String message;
    /**
     * Button labels for the left, center and right buttons; a null or empty label hides that
     * button.
     */
    private String option1;
    private String option2;
    private String option3;
    /**
     * Custom tags for the same three buttons; when a tag is null or empty, the button gets
     * LEFT:OPTION, CENTER:OPTION or RIGHT:OPTION instead.
     */
    private String tag1;
    private String tag2;
    private String tag3;

    private boolean cancelable;

    /**
     * Set once the dialog has been handed to the queue, and checked by showWithPriority before
     * enqueuing.
     */
    private boolean alreadyShown = false;

    public GenericDialog() {
        // Required empty public constructor
    }


    public static GenericDialog newInstance(int target, String title, String message, String option1,
                                            String option2, String option3, String tag1, String tag2, String tag3, boolean cancelable)
    {
        // Only the first call after a dismiss applies its arguments; while a dialog is still
        // alive, later calls return it unchanged and their title, message, options and tags are
        // dropped.
        if (instance == null)
        {
            instance = new GenericDialog();
            Bundle args = new Bundle();
            args.putInt("TARGET", target);
            args.putString("TITLE", title);
            args.putString("MESSAGE", message);
            args.putString("OPTION1", option1);
            args.putString("OPTION2", option2);
            args.putString("OPTION3", option3);
            args.putString("TAG1", tag1);
            args.putString("TAG2", tag2);
            args.putString("TAG3", tag3);
            args.putBoolean("CANCELABLE", cancelable);
            instance.setArguments(args);
        }
        return instance;
    }

    /**
     * Adds the fragment with a plain transaction; commitAllowingStateLoss lets it go through even
     * after the activity has saved its state, and an IllegalStateException is only logged.
     */
    @Override
    public void showDialog(FragmentManager fragmentManager, String tag){
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("GenericDialog", "Exception" + e.getMessage() );
            e.printStackTrace();
        }
    }

    /**
     * Entry point used by show; converts the enum and hands the static instance to the inherited
     * queueing method.
     */
    public void showWithPriority(FragmentManager fragmentManager, String tag, Priority priority){
        if(!instance.alreadyShown) {
            alreadyShown = true;
            showWithPriority(instance,
                    fragmentManager,
                    tag,
                    priority.equals(GenericDialog.Priority.PRIORITARY) ? DialogQueue.Priority.BLOCKER : DialogQueue.Priority.HIGH
            );
        }
    }

    /**
     * Dispatch is by tag string, not view id, so a caller tag from newInstance reaches the default
     * branch unless it equals one of the cases below.
     */
    @Override
    public void onClick(View view) {
        try
        {
            switch (view.getTag().toString())
            {
                // The default left and right tags do nothing here; the dialog just closes through
                // the finally block.
                case "LEFT:OPTION":
                {
                }
                break;

                // The default center tag reports RESULT_CANCELED to the target fragment with its
                // request code, if a target fragment was set.
                case "CENTER:OPTION":
                {
                    if(getTargetFragment() != null)
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                }
                break;

                case "RIGHT:OPTION":
                {
                }
                break;

                // PROCEED:PROCEED reports RESULT_FIRST_USER and STOP:STOP reports RESULT_CANCELED;
                // both are sent only when a target fragment exists.
                case "PROCEED:PROCEED":
                {
                    if(getTargetFragment() != null)
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, null);
                }
                break;

                case "STOP:STOP":
                {
                    if(getTargetFragment() != null)
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                }
                break;


                // Asks the meeting screen to store its report only when the current activity is
                // MainActivity showing a SingleMeetingFragment; otherwise the dialog just closes.
                case "LOADREPORT:LOADREPORT":
                {
                    if(App.getInstance().getCurrentActivity() instanceof MainActivity)
                    {
                        if(((MainActivity)App.getInstance().getCurrentActivity()).getCurrentFragment() instanceof SingleMeetingFragment) {
                            ((SingleMeetingFragment) ((MainActivity) App.getInstance().getCurrentActivity()).getCurrentFragment()).storeMeetingReport();
                        }
                    }
                }
                break;

                // Any other tag goes to the hosting activity together with target; if the activity
                // is not a StatusListener, the cast fails and only a log entry is written.
                default:
                {
                    try
                    {
                        ((StatusListener)getActivity()).onStatus(target, view.getTag().toString());
                    }
                    catch (Exception ignored)
                    {
                        Log.e("CDALOG", "Error passing command from GenericDialog" + ignored.getMessage());
                    }
                }
                break;
            }
        }
        catch (Exception ignored)
        {
            Log.d("CDALOG", "ERROR:" + ignored.getMessage());
        }

        finally
        {
            // Runs for every click, including ones whose handling threw, so any button closes the
            // dialog.
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: target 0, all texts null, cancelable
        // false.
        if(args != null)
        {
            target = args.getInt("TARGET");
            title = args.getString("TITLE");
            message = args.getString("MESSAGE");
            option1 = args.getString("OPTION1");
            option2 = args.getString("OPTION2");
            option3 = args.getString("OPTION3");
            tag1 = args.getString("TAG1");
            tag2 = args.getString("TAG2");
            tag3 = args.getString("TAG3");
            cancelable = args.getBoolean("CANCELABLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.dialog_generic, container, false);
        // Removes the window title bar and makes the window background transparent, so only the
        // layout's own box shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Controls whether a back press or a touch outside the dialog closes it.
        setCancelable(cancelable);

        //Design display components
        TextView text = view.findViewById(R.id.tvTitleGenericDialog);
        TextView message = view.findViewById(R.id.tvMessageGenericDialog);
        TextView leftOption = view.findViewById(R.id.tvLeftButtonGenericDialog);
        TextView centralOption = view.findViewById(R.id.tvCentralButtonGenericDialog);
        TextView rightOption = view.findViewById(R.id.tvRightButtonGenericDialog);

        View titleSeparator = view.findViewById(R.id.vTitleMessageSeparatorGenericDialog);
        View buttonsSeparator = view.findViewById(R.id.vMessageButtonsSeparatorGenericDialog);
        View leftSeparator = view.findViewById(R.id.vSeparatorLeftGenericDialog);
        View rightSeparator = view.findViewById(R.id.vSeparatorRightGenericDialog);
        View spacerOver = view.findViewById(R.id.vSpacerOverMessage);
        View spacerUnder = view.findViewById(R.id.vSpacerUnderMessage);

        if(title == null || title.isEmpty())
        {
            text.setVisibility(View.GONE);
            titleSeparator.setVisibility(View.GONE);
        }
        else
        {
            text.setText(title);
            text.setBackgroundColor(ThemeStorage.getPrimaryColor());
        }

        // A missing message also hides the separator under the title, leaving a title-only dialog
        // without that line.
        if(this.message == null || this.message.isEmpty())
        {
            message.setVisibility(View.GONE);
            titleSeparator.setVisibility(View.GONE);
        }
        else
        {
            message.setText(this.message);
        }

        boolean hideLeft = this.option1 == null || this.option1.isEmpty();
        boolean hideCenter = this.option2 == null || this.option2.isEmpty();
        boolean hideRight = this.option3 == null || this.option3.isEmpty();

        // With no buttons, the button separators are hidden and the two spacers pad the message;
        // with at least one button, the spacers are removed.
        if(hideLeft && hideCenter && hideRight) {
            buttonsSeparator.setVisibility(View.GONE);
            leftSeparator.setVisibility(View.GONE);
            rightSeparator.setVisibility(View.GONE);
            spacerOver.setVisibility(View.VISIBLE);
            spacerUnder.setVisibility(View.VISIBLE);

        }
        else
        {
            spacerOver.setVisibility(View.GONE);
            spacerUnder.setVisibility(View.GONE);
        }


        // Each hidden button also hides a separator: a hidden left button hides the left
        // separator, and a hidden center or right button hides the right one. For example, with
        // option1 and option2 set and option3 empty, only the right separator is hidden.
        if(hideLeft)
        {
            leftOption.setVisibility(View.GONE);

            leftSeparator.setVisibility(View.GONE);
        }
        else
        {
            leftOption.setText(option1);
        }

        if(hideCenter)
        {
            centralOption.setVisibility(View.GONE);

            rightSeparator.setVisibility(View.GONE);
        }
        else
        {
            centralOption.setText(option2);
        }

        if(hideRight)
        {
            rightOption.setVisibility(View.GONE);

            rightSeparator.setVisibility(View.GONE);
        }
        else
        {
            rightOption.setText(option3);
        }

        leftOption.setOnClickListener(this);
        centralOption.setOnClickListener(this);
        rightOption.setOnClickListener(this);

        leftOption.setTextColor(ThemeStorage.getAccentColor());
        centralOption.setTextColor(ThemeStorage.getAccentColor());
        rightOption.setTextColor(ThemeStorage.getAccentColor());

        // These tags decide what onClick does; a caller tag replaces the default and is then
        // matched against the cases in onClick.
        if(tag1 == null || tag1.isEmpty())
        {
            leftOption.setTag("LEFT:OPTION");
            leftOption.setOnClickListener(this);
        }
        else
        {
            leftOption.setTag(tag1);
        }

        if(tag2 == null || tag2.isEmpty())
        {
            centralOption.setTag("CENTER:OPTION");
            centralOption.setOnClickListener(this);
        }
        else
        {
            centralOption.setTag(tag2);
        }

        if(tag3 == null || tag3.isEmpty())
        {
            rightOption.setTag("RIGHT:OPTION");
            rightOption.setOnClickListener(this);
        }
        else
        {
            rightOption.setTag(tag3);
        }

        return view;
    }

    /**
     * Clearing instance lets the next newInstance take new arguments; only the three activity
     * types checked below receive the dismiss callback.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        instance = null;
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity)getActivity()).onDismiss(dialog);
        } else
        if (getActivity() instanceof PasswordRecoveryActivity) {
            ((PasswordRecoveryActivity) getActivity()).onDismiss(dialog);
        } else
        if (getActivity() instanceof PrepareDocumentActivity) {
            ((PrepareDocumentActivity) getActivity()).onDismiss(dialog);
        }
    }

    /**
     * A plain show call is always queued as PRIORITARY, which becomes a DialogQueue BLOCKER.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag){
        showWithPriority(fragmentManager, tag, Priority.PRIORITARY);
    }
}
