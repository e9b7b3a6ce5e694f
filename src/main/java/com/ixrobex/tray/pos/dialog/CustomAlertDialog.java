package com.ixrobex.tray.pos.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrobex.tray.lib.Utilities;
import com.ixrobex.tray.pos.R;
import com.ixrobex.tray.pos.TrayApplication;

/**
 * Custom alert dialog for activities running on the POS.
 * Displays where its invoked from screen and contains options for user.
 */
public class CustomAlertDialog extends DialogFragment {

    /**
     * These fields are filled only by the four-argument constructor. A dialog built with the empty
     * constructor shows no title, body or button text.
     */
    TextView customTitle,customBody;
    Button positiveButton,negativeButton;
    String title, body;
    String positive, negative;
    TrayApplication mApp;
    private Activity activity;
    private LayoutInflater mInflater;
    private View mRootView = null;

    /**
     * Empty public constructor so the fragment can be instantiated without arguments.
     */
    public CustomAlertDialog() {

    }

    /**
     * Custom alert dialog object with title, body, positive and negative action button names.
     * @param title Dialog displays this title
     * @param body Dialog displays this body content
     * @param positive Dialog displays positive button name
     * @param negative Dialog display negative button name
     */
    public CustomAlertDialog(String title, String body, String positive, String negative) {
        this.title = title;
        this.body = body;
        this.positive = positive;
        this.negative = negative;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The texts live in plain fields, not in arguments. Retaining the instance keeps them
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise fire its dismiss message when the view is torn down on
        // rotation, and it would close itself.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Inflates view from custom_alert_dialog.xml and creates AlertDialog
     * @param savedInstanceState
     * @return AlertDialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        activity = getActivity();
        mApp = ((TrayApplication)activity.getApplication());

        mInflater = getActivity().getLayoutInflater();

        mRootView = mInflater.inflate(R.layout.custom_alert_dialog, null);

        customTitle = (TextView) mRootView.findViewById(R.id.custom_alert_title);
        customBody = (TextView) mRootView.findViewById(R.id.custom_alert_content);
        positiveButton = (Button) mRootView.findViewById(R.id.custom_positive_button);
        negativeButton = (Button) mRootView.findViewById(R.id.custom_negative_button);

        customTitle.setText(title);
        customBody.setText(body);
        positiveButton.setText(positive);
        negativeButton.setText(negative);


        //Click events for positive and negative buttons
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveAction();
            }
        });

        // This looks up the same view held in negativeButton, so either reference reaches the
        // negative button.
        mRootView.findViewById(R.id.custom_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onNegativeAction();
            }
        });

        builder.setView(mRootView);

        final Dialog d = builder.create();


        Utilities.setDefaultParams(d);
        return d;
    }

    /**
     * To show the custom alert dialog on screen
     *
     */
    @Override
    public void show(FragmentManager m, String tag) {
        // Any fragment already registered under this tag is cast to DialogFragment. If it is
        // visible it is closed first, so only one dialog per tag is on screen.
        DialogFragment prev = (DialogFragment) m.findFragmentByTag(tag);

        if (prev != null && prev.isVisible()) {
            prev.dismiss();
        }
        super.show(m, tag);
    }
    /**
     * Subclasses override this to add an action and call super so the dialog still closes.
     */
    public void onPositiveAction() {
        this.dismiss();
    }

    public void onNegativeAction() {
        this.dismiss();
    }
}
