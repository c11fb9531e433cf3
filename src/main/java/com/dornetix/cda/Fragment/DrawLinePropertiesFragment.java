/*
 * Shows a dialog for choosing a line's colour and stroke width, and sends each choice at once to
 * the hosting activity, which must implement StatusListener. newInstance packs the target id,
 * current colour, stroke width and an anchor rectangle into the arguments, and onCreate reads them
 * back into fields. onCreateView wires the swatches and seek bar and marks the current colour.
 * onResume places the window beside the anchor. Colour taps send the view's "COMMAND:VALUE" tag,
 * and seek bar changes send "STROKE:n", both with targetId so the host knows which element to
 * change.
 */
package com.dornetix.cda.Fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

public class DrawLinePropertiesFragment extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Id passed back with every onStatus call so the host can tell which drawn element the command
     * applies to.
     */
    private int targetId;

    /**
     * Only used in onCreateView to choose which swatch starts marked; taps do not update it.
     */
    private int color;

    private int strokeWidth;

    /**
     * Anchor position and width in window pixels, used only by onResume to place the dialog.
     */
    private int top;

    private int left;

    private int width;

    // UI
    private TextView strokeWidthText;

    private SeekBar strokeWidthBar;

    private View blackButton;

    private View greyButton;

    private View redButton;

    private View limeButton;

    private View blueButton;

    private View orangeButton;

    private View blackSelection;

    private View greySelection;

    private View redSelection;

    private View limeSelection;

    private View blueSelection;

    private View orangeSelection;

    /**
     * The keys written here must match the ones read in onCreate. Arguments are kept by the
     * fragment manager, so the values survive the fragment being recreated.
     */
    public static DrawLinePropertiesFragment newInstance(int target, int color, int strokeWidth, int top, int left, int width) {
        DrawLinePropertiesFragment frag = new DrawLinePropertiesFragment();

        Bundle args = new Bundle();
        args.putInt("TARGET", target);
        args.putInt("COLOR", color);
        args.putInt("STROKE", strokeWidth);
        args.putInt("TOP", top);
        args.putInt("LEFT", left);
        args.putInt("WIDTH", width);

        frag.setArguments(args);

        return frag;
    }

    /**
     * Clears every swatch marker so that at most one is shown after the caller makes its choice
     * visible; a colour tag with no matching case leaves none shown.
     */
    private void hideSelections() {
        blackSelection.setVisibility(View.GONE);
        greySelection.setVisibility(View.GONE);
        redSelection.setVisibility(View.GONE);
        limeSelection.setVisibility(View.GONE);
        blueSelection.setVisibility(View.GONE);
        orangeSelection.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A null tag or a tag without ':' throws here and lands in the outer catch, so nothing is
        // sent to the host.
        try {
            // Get command
            String tag = v.getTag().toString();

            // Tag format: COMMAND:VALUE
            String[] commandLine = tag.split(":");

            String command = commandLine[0];
            // Only the first two ':' parts are read; anything after a second ':' is ignored here
            // but is still sent, because the whole tag is forwarded below.
            String commandValue = commandLine[1];

            try {
                // Process command
                switch (command) {
                    case "COLOR":
                        // Get the selected color
                        hideSelections();
                        // Tag values must match these strings exactly, including case, or no
                        // marker is shown after hideSelections.
                        switch (commandValue) {
                            case "0xFF000000":
                                blackSelection.setVisibility(View.VISIBLE);
                                break;

                            case "0xFF808080":
                                greySelection.setVisibility(View.VISIBLE);
                                break;

                            case "0xFFFF0000":
                                redSelection.setVisibility(View.VISIBLE);
                                break;

                            case "0xFF00FF00":
                                limeSelection.setVisibility(View.VISIBLE);
                                break;

                            case "0xFF0000FF":
                                blueSelection.setVisibility(View.VISIBLE);
                                break;

                            case "0xFFFF8000":
                                orangeSelection.setVisibility(View.VISIBLE);
                                break;
                        }
                        // Commands other than COLOR change nothing locally but are still forwarded
                        // to the host below.
                        break;
                }

                ((StatusListener) getActivity()).onStatus(targetId, tag);
            } catch (Exception exception) {
                Log.e("CDALOG", "Error passing command from MinutesDialogFragment" + exception.getMessage());
            }
        } catch (Exception exception) {
            Log.d("CDALOG", "ERROR:" + exception.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            targetId = bundle.getInt("TARGET");
            color = bundle.getInt("COLOR");
            strokeWidth = bundle.getInt("STROKE");
            top = bundle.getInt("TOP");
            left = bundle.getInt("LEFT");
            width = bundle.getInt("WIDTH");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_draw_line_properties, container, false);

        // Requested here because a window feature must be set before the DialogFragment gives this
        // view to the dialog as its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        blackButton = root.findViewById(R.id.blackDLP);
        greyButton = root.findViewById(R.id.greyDLP);
        redButton = root.findViewById(R.id.redDLP);
        limeButton = root.findViewById(R.id.limeDLP);
        blueButton = root.findViewById(R.id.blueDLP);
        orangeButton = root.findViewById(R.id.orangeDLP);

        blackButton.setOnClickListener(this);
        greyButton.setOnClickListener(this);
        redButton.setOnClickListener(this);
        limeButton.setOnClickListener(this);
        blueButton.setOnClickListener(this);
        orangeButton.setOnClickListener(this);

        blackSelection = root.findViewById(R.id.selectionBlackDLP);
        greySelection = root.findViewById(R.id.selectionGreyDLP);
        redSelection = root.findViewById(R.id.selectionRedDLP);
        limeSelection = root.findViewById(R.id.selectionLimeDLP);
        blueSelection = root.findViewById(R.id.selectionBlueDLP);
        orangeSelection = root.findViewById(R.id.selectionOrangeDLP);

        strokeWidthText = root.findViewById(R.id.tvStrokeWidthDLP);
        strokeWidthBar = root.findViewById(R.id.sbStrokeWidthDLP);
        // The listener is attached before setProgress, so a stored width that differs from the
        // bar's current value goes through onProgressChanged, which sets the label and reports the
        // width to the host.
        strokeWidthBar.setOnSeekBarChangeListener(this);
        strokeWidthBar.setMax(10);
        strokeWidthBar.setProgress(strokeWidth);

        hideSelections();

        // Any other color shows the black selection
        switch (color) {
            // Colours that match no case mark the black swatch, so one marker is always visible
            // when the dialog opens.
            default:
                blackSelection.setVisibility(View.VISIBLE);
                break;

            case Color.RED:
                redSelection.setVisibility(View.VISIBLE);
                break;

            case Color.GREEN:
                limeSelection.setVisibility(View.VISIBLE);
                break;

            case Color.BLUE:
                blueSelection.setVisibility(View.VISIBLE);
                break;

            case 0xFF808080:
                greySelection.setVisibility(View.VISIBLE);
                break;

            case 0xFFFF8000:
                orangeSelection.setVisibility(View.VISIBLE);
                break;
        }

        return root;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Keeps the width within 1..10. setProgress calls this method again with the corrected
        // value, and that call updates the label and notifies the host; for example 0 becomes 1
        // and sends "STROKE:1".
        if (progress > 10) {
            progress = 10;
            seekBar.setProgress(progress);
            return;
        } else if (progress < 1) {
            progress = 1;
            seekBar.setProgress(progress);
            return;
        }
        strokeWidthText.setText(String.valueOf(progress));
        ((StatusListener) getActivity()).onStatus(targetId, String.format("STROKE:%s", progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get the 'Window' and it's attributes
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Set position of dialog
        wlp.gravity = Gravity.TOP | Gravity.START;
        wlp.y = top - (int) getResources().getDimension(R.dimen.size_10) / 2;
        // Centres a dialog size_200 wide over the anchor. For example, if size_200 is 400 px, left
        // is 300 and width is 100, then x = 300 - 300/2 = 150, so the dialog's centre at 350 lines
        // up with the anchor's centre.
        wlp.x = left - (int) (getResources().getDimension(R.dimen.size_200) - width) / 2;

        getDialog().getWindow().setAttributes(wlp);
    }
}
