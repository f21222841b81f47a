/*
 * Shows a fragment's view inside a Dialog that the fragment creates and owns, or as an ordinary
 * embedded view when the fragment sits in a container. Style, theme, the cancelable flag,
 * showsDialog and the back stack id are kept in the inherited data holder, while the dialog and
 * the shownByMe, dismissed and viewDestroyed flags are plain fields. onGetLayoutInflater creates
 * and configures the dialog, onActivityCreated installs the fragment view as its content and wires
 * the listeners, onStart shows it, onStop hides it and onDestroyView dismisses and drops it.
 * Programmatic and user dismissal both end in dismissInternal, which removes the fragment from its
 * manager only once.
 */
package com.elderen.android.sdk.shared.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.activities.OrmActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class OrmDialogFragment extends OrmFragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /**
     * Стиль диалогового окна.
     */
    @IntDef(value = {
            STYLE_NORMAL,
            STYLE_NO_TITLE,
            STYLE_NO_FRAME,
            STYLE_NO_INPUT
    })
    @Retention(RetentionPolicy.SOURCE)
    private @interface DialogStyle {
    }

    /**
     * These values are the cases that setupDialog switches on, and STYLE_NO_FRAME and
     * STYLE_NO_INPUT also force the panel theme in setStyle(int, int).
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_NO_TITLE = 1;
    public static final int STYLE_NO_FRAME = 2;
    public static final int STYLE_NO_INPUT = 3;

    /**
     * Key under which the dialog's own saved state is put into the fragment's outState and read
     * back in onActivityCreated.
     */
    private static final String SAVED_DIALOG_STATE_TAG = "$fragment:savedDialogState";

    /**
     * Non-null only between onGetLayoutInflater and dismissal or view destruction; it is rebuilt
     * each time the view is created.
     */
    Dialog dialog;
    /**
     * True only while the fragment was added through one of the show methods; onAttach and
     * onDetach read it to decide whether to touch dismissed.
     */
    boolean shownByMe;
    /**
     * Guard for dismissInternal: once it is true, later dismiss calls and dismiss callbacks do
     * nothing until show resets it.
     */
    boolean dismissed;
    /**
     * When true, onDismiss does not remove the fragment, because the dialog is being closed by the
     * fragment itself rather than by the user.
     */
    boolean viewDestroyed;

    int getStyle() {
        return getValue("$fragment:style", STYLE_NORMAL);
    }

    public void setStyle(int style) {
        setValue("$fragment:style", style);
    }

    int getTheme() {
        return getValue("$fragment:theme", 0);
    }

    public void setTheme(int theme) {
        setValue("$fragment:theme", theme);
    }

    public boolean getCancelable() {
        return getValue("$fragment:cancelable", true);
    }

    public void setCancelable(boolean cancelable) {
        setValue("$fragment:cancelable", cancelable);

        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public boolean getShowsDialog() {
        return getValue("$fragment:showsDialog", true);
    }

    public void setShowsDialog(boolean showsDialog) {
        setValue("$fragment:showsDialog", showsDialog);
    }

    /**
     * -1 means no back stack entry; dismissInternal then removes the fragment with a plain
     * transaction instead of popping the stack.
     */
    int getBackStackId() {
        return getValue("$fragment:backStackId", -1);
    }

    void setBackStackId(int backStackId) {
        setValue("$fragment:backStackId", backStackId);
    }

    /**
     * NO_FRAME and NO_INPUT always get Theme_Panel, and a theme of 0 keeps the earlier one. For
     * example, setStyle(STYLE_NO_INPUT, R.style.DialogStyle) stores Theme_Panel, while
     * setStyle(STYLE_NO_TITLE, 0) changes only the style.
     */
    public void setStyle(int style, int theme) {
        setStyle(style);

        if (getStyle() == STYLE_NO_FRAME || getStyle() == STYLE_NO_INPUT) {
            theme = android.R.style.Theme_Panel;
        }

        if (theme != 0) {
            setTheme(theme);
        }
    }

    /**
     * The fragment is added without a container, so it is shown as a dialog, and no back stack id
     * is recorded, so dismissal removes it with a transaction.
     */
    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        shownByMe = true;

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);

        // Нельзя выполнять коммит транзаций, если FragmentManager уничтожен
        if (!manager.isDestroyed()) {
            ft.commit();
        }
    }

    /**
     * FragmentTransaction.commit returns the back stack entry id only when addToBackStack was
     * called on the transaction, and a negative number otherwise, so only the first case makes
     * dismissInternal pop the stack.
     */
    public int show(FragmentTransaction transaction, String tag) {
        dismissed = false;
        shownByMe = true;

        transaction.add(this, tag);

        // Reset so that a dismissal the user starts after this show reaches dismissInternal
        // through onDismiss.
        viewDestroyed = false;
        setBackStackId(transaction.commit());
        return getBackStackId();
    }

    public void dismiss() {
        dismissInternal(false);
    }

    public void dismissAllowingStateLoss() {
        dismissInternal(true);
    }

    /**
     * Flags are set before dialog.dismiss(), so a dismiss callback fired by that call finds
     * dismissed already true and returns at once instead of removing the fragment a second time.
     */
    void dismissInternal(boolean allowStateLoss) {
        if (dismissed) {
            return;
        }

        dismissed = true;
        shownByMe = false;

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        viewDestroyed = true;

        if (getFragmentManager() != null) {
            // Popping inclusively also removes every entry added after this one, and the id is
            // then cleared so a second pop cannot happen.
            if (getBackStackId() >= 0) {
                // Удаляем фрагмент из BackStack
                getFragmentManager().popBackStack(getBackStackId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                setBackStackId(-1);
            } else {
                // Удаляем фрагмент
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(this);

                if (allowStateLoss) {
                    transaction.commitAllowingStateLoss();
                } else {
                    transaction.commit();
                }
            }
        }
    }

    /**
     * dismissDialog acts on a dialog fragment this fragment has shown as its child, not on this
     * dialog. Returning false leaves the back press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        dismissDialog();
        return false;
    }

    @Nullable
    public Dialog getDialog() {
        return dialog;
    }

    @Override
    @CallSuper
    public void onAttach(Context context) {
        super.onAttach(context);

        // A fragment re-attached without show, for example after recreation, starts out not
        // dismissed.
        if (!shownByMe) {
            dismissed = false;
        }
    }

    @Override
    @CallSuper
    public void onDetach() {
        super.onDetach();

        // Outside show, detaching counts as dismissal, so a later dismiss() call is ignored.
        if (!shownByMe && !dismissed) {
            dismissed = true;
        }
    }

    @Override
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-zero id means the fragment was added into a container view.
        if (getId() != 0) {
            setShowsDialog(false);
        }

        // The style and theme set here replace any set earlier, so a subclass that needs another
        // style must call setStyle after super.onCreate, before onGetLayoutInflater builds the
        // dialog.
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    @CallSuper
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Embedded fragments have no dialog here, so the window tweaks apply only to the dialog
        // form.
        if (getDialog() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationStyle;
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @NonNull
    @Override
    @CallSuper
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        // The framework asks for an inflater before the view is created, which is why the dialog
        // is built in this method.
        if (!getShowsDialog()) {
            return super.onGetLayoutInflater(savedInstanceState);
        }

        // onCreateDialog may be overridden to return null, and then no dialog is set up or shown.
        dialog = onCreateDialog(savedInstanceState);

        if (dialog != null) {
            setupDialog(dialog, getStyle());

            // The dialog's context carries the theme given to the Dialog constructor, so the view
            // inflates with the dialog theme.
            return (LayoutInflater) dialog.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        } else {
            // Falls back to the ElderenPlatform context, so the view inflates without the dialog
            // theme.
            return (LayoutInflater) ElderenPlatform.instance().getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public void setupDialog(Dialog dialog, int style) {
        switch (style) {
            // There is no break here: NO_INPUT adds the flags and then falls through, so NO_INPUT,
            // NO_FRAME and NO_TITLE all request FEATURE_NO_TITLE, and STYLE_NORMAL changes
            // nothing.
            case STYLE_NO_INPUT:
                dialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // фрейм: без заголовка
            case STYLE_NO_FRAME:
            case STYLE_NO_TITLE:
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Nullable
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // getTheme returns 0 unless a theme was stored.
        return new Dialog(getOrmActivity(), getTheme());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // nothing
    }

    @Override
    @CallSuper
    public void onDismiss(DialogInterface dialog) {
        // viewDestroyed is false only while the fragment is showing, so only a dismissal by the
        // user or the dialog triggers removal of the fragment. State loss is allowed because the
        // callback can arrive after the state was saved.
        if (!viewDestroyed) {
            dismissInternal(true);
        }

        clearFocus();
    }

    @Override
    @CallSuper
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog takes over the fragment view here, after onViewCreated has run.
        if (getShowsDialog() && dialog != null) {
            View view = getView();
            if (view != null) {
                // A view that already has a parent cannot be the dialog content, and
                // setContentView would fail on it.
                if (view.getParent() != null) {
                    throw new IllegalStateException(
                            "DialogFragment can not be attached to a container view");
                }
                dialog.setContentView(view);
            }

            FragmentActivity activity = getActivity();

            if (activity != null) {
                dialog.setOwnerActivity(activity);
            }

            // One flag controls both back-key cancellation and tapping outside the dialog.
            dialog.setCancelable(getCancelable());
            dialog.setCanceledOnTouchOutside(getCancelable());
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);

            // This restores the bundle that onSaveInstanceState stored, after the content view has
            // been set.
            if (savedInstanceState != null) {
                Bundle dialogState = savedInstanceState.getBundle(SAVED_DIALOG_STATE_TAG);

                if (dialogState != null) {
                    dialog.onRestoreInstanceState(dialogState);
                }
            }
        }
    }

    @Override
    @CallSuper
    public void onStart() {
        super.onStart();

        OrmActivity activity = getOrmActivity();

        // A dialog must not be shown for a missing or finishing host activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (dialog != null) {
            viewDestroyed = false;
            dialog.show();
        }
    }

    @Override
    @CallSuper
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (dialog != null) {
            Bundle dialogState = dialog.onSaveInstanceState();

            if (dialogState != null) {
                outState.putBundle(SAVED_DIALOG_STATE_TAG, dialogState);
            }
        }
    }

    @Override
    @CallSuper
    public void onStop() {
        super.onStop();

        if (dialog != null) {
            // Hiding rather than dismissing keeps the dialog and its state so onStart can show it
            // again.
            dialog.hide();
        }
    }

    @Override
    @CallSuper
    public void onDestroyView() {
        // With a retained instance the dismiss message is cleared, so dismissing the dialog during
        // view destruction sends no dismiss message to onDismiss.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();

        // viewDestroyed is set before dismiss, so onDismiss does not remove the fragment. The
        // dialog is rebuilt by onGetLayoutInflater when the view is created again.
        if (dialog != null) {
            viewDestroyed = true;
            dialog.dismiss();
            dialog = null;
        }
    }
}
