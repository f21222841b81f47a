/*
 * Shows a non-cancelable ProgressDialog whose title, message, indeterminate flag and style are
 * carried in the fragment's arguments bundle. The factories accept either resource ids or strings,
 * store the values under fixed keys and return a new fragment. onCreateDialog reads the values
 * back, and the setters update both the stored value and a dialog that is already showing.
 */
package com.elderen.android.sdk.shared.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

public class ProgressDialogFragment extends OrmDialogFragment {

    /**
     * A resource id of 0 or less means no text. It becomes null, and onCreateDialog then leaves
     * that part unset.
     */
    public static ProgressDialogFragment newInstance(int titleResourceId, int messageResourceId) {
        String title = titleResourceId > 0 ? ElderenPlatform.instance().getContext().getString(titleResourceId) : null;
        String message = messageResourceId > 0 ? ElderenPlatform.instance().getContext().getString(messageResourceId) : null;
        return newInstance(title, message);
    }

    public static ProgressDialogFragment newInstance(int title, int message, boolean isIndeterminate, int dialogStyle) {
        String titleString = title > 0 ? ElderenPlatform.instance().getContext().getString(title) : null;
        String messageString = message > 0 ? ElderenPlatform.instance().getContext().getString(message) : null;
        return newInstance(titleString, messageString, isIndeterminate, dialogStyle);
    }

    /**
     * Leaves indeterminate and style unstored, so the dialog falls back to true and STYLE_SPINNER.
     */
    public static ProgressDialogFragment newInstance(String title, String message) {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "dialogTitle", title);
        BundleHelper.put(null, bundle, "dialogMessage", message);
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setCancelable(false);
        progressDialogFragment.setArguments(bundle);

        return progressDialogFragment;
    }

    public static ProgressDialogFragment newInstance(String title, String message, boolean isIndeterminate, int dialogStyle) {
        Bundle bundle = new Bundle();
        BundleHelper.put(null, bundle, "dialogTitle", title);
        BundleHelper.put(null, bundle, "dialogMessage", message);
        BundleHelper.put(null, bundle, "indeterminate", isIndeterminate);
        BundleHelper.put(null, bundle, "dialogStyle", dialogStyle);
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setCancelable(false);
        progressDialogFragment.setArguments(bundle);

        return progressDialogFragment;
    }

    public String getDialogTitle() {
        return getValue("dialogTitle");
    }

    public void setDialogTitle(String value) {
        // The value is stored so a recreated dialog keeps the new title, and the live dialog, if
        // any, is updated too.
        setValue("dialogTitle", value);
        ProgressDialog dialog = (ProgressDialog)getDialog();
        if(dialog != null){
            dialog.setTitle(value);
        }
    }

    public String getDialogMessage() {
        return getValue("dialogMessage");
    }

    public void setDialogMessage(String value) {
        setValue("dialogMessage", value);
        ProgressDialog dialog = (ProgressDialog)getDialog();
        if(dialog != null){
            dialog.setMessage(value);
        }
    }

    private boolean isIndeterminate(){
        // Defaults to true when no factory stored a flag.
        return getValue("indeterminate", true);
    }

    private int getDialogStyle(){
        return getValue("dialogStyle", ProgressDialog.STYLE_SPINNER);
    }

    public void setProgress(int value){
        // Progress is not stored, so it reaches only a dialog that exists now and is not restored
        // if the dialog is recreated.
        ProgressDialog dialog = (ProgressDialog)getDialog();
        if(dialog != null){
            dialog.setProgress(value);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the fragment's theme. The title and message are set only when present.
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());

        if (getDialogTitle() != null)
            progressDialog.setTitle(getDialogTitle());

        if (getDialogMessage() != null)
            progressDialog.setMessage(getDialogMessage());

        progressDialog.setIndeterminate(isIndeterminate());
        progressDialog.setProgressStyle(getDialogStyle());

        return progressDialog;
    }
}
