/*
 * Shows a dialog that loads a form definition by its tag, builds a blank answer for it and renders
 * one input row per field, bound to that answer. onViewCreated fetches the form on an IO thread,
 * seeds an answer item with a typed default value for each field whose type it knows, and then
 * calls updateUI. When an answer is already stored, it goes straight to updateUI. updateUI
 * rebuilds the toolbar, the submit button and every field row from the stored form and answer.
 * Submitting validates the bound views, then the whole answer through the DAO, then processes it,
 * all off the main thread.
 */
package com.elderen.android.natiwator.sdk.shared.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.PatternsCompat;
import androidx.core.view.ViewCompat;

import com.google.common.collect.Lists;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.controllers.catalogs.FormController;
import com.elderen.android.natiwator.sdk.core.controllers.documents.FormAnswerController;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.FormAnswerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmFormFieldType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator.ValidationResult;
import com.elderen.android.sdk.core.models.core.OrmPolymorphicProperty;
import com.elderen.android.sdk.core.models.enums.OrmValueMetadataType;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.ProgressDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.NonScrollListView;
import com.elderen.android.sdk.shared.views.controls.OrmCheckBoxView;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.controls.OrmTextView;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmView;
import com.elderen.android.sdk.shared.views.controls.OrmViewController;
import com.elderen.android.sdk.shared.views.formatters.OrmPolymorphicPropertyFormatter;
import com.elderen.android.sdk.shared.views.watchers.MaskTextWatcher;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;

public class FormAnswerDialog extends OrmDialogFragment {

    /**
     * Key for the form tag, the only value placed in the arguments by newInstance and read back
     * through getValue to find the form.
     */
    private static final String KEY_FORM_TAG = "formTag";
    /**
     * Key under which the loaded form is kept, so that updateUI and the submit callback can read
     * it after the loading pipeline ends.
     */
    private static final String KEY_FORM = "form";
    /**
     * Key for the answer being edited. Whether a value is stored here decides, in onViewCreated,
     * between loading the form and rebuilding the UI directly.
     */
    private static final String KEY_FORM_ANSWER = "formAnswer";
    /**
     * Fragment tag for the date-time picker, which each Date field row shows in the child fragment
     * manager.
     */
    private static final String DIALOG_TAG_DEFAULT = "dialog_datetime_picker";

    /**
     * Only the tag goes into the arguments. The form and its answer are resolved later by
     * onViewCreated, so a fresh instance always starts with a network or database lookup.
     */
    public static FormAnswerDialog newInstance(String formTag) {
        FormAnswerDialog fragment = new FormAnswerDialog();
        Bundle args = new Bundle();
        BundleHelper.put(null, args, KEY_FORM_TAG, formTag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when no tag was stored, and the lookup then filters on a null tag.
     */
    private String getFormTag() {
        return getValue(KEY_FORM_TAG, null);
    }

    private OrmForm getForm() {
        return getValue(KEY_FORM, null);
    }

    private void setForm(OrmForm form) {
        setValue(KEY_FORM, form);
    }

    /**
     * A null result is the signal in onViewCreated that the form still has to be loaded and a
     * blank answer built.
     */
    private OrmFormAnswer getFormAnswer() {
        return getValue(KEY_FORM_ANSWER, null);
    }

    /**
     * The submit path also calls this with the processed answer returned by the controller, so
     * after a successful submit the stored answer is that result.
     */
    private void setFormAnswer(OrmFormAnswer formAnswer) {
        setValue(KEY_FORM_ANSWER, formAnswer);
    }

    /**
     * Inflates the static shell: toolbar, subtitle, required hint, content container, submit
     * button and progress loader. All field rows are added later by updateUI.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_form_answer, container, false);
    }

    /**
     * Chooses between two startup paths. Without a stored answer it runs the asynchronous form
     * load, which ends in updateUI. With one it calls updateUI at once, reusing the stored form
     * and answer.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayout rootContainer = view.findViewById(R.id.root_container);
        final ProgressBar progressLoader = view.findViewById(R.id.progress_loader);

        // The first path: load the form by tag and build a blank answer before any field is drawn.
        if (getFormAnswer() == null) {
            // The emitter body runs on an IO scheduler because controller.find may reach the
            // network or the database.
            Single.create((SingleEmitter<OrmForm> emitter) -> {
                try {
                    // The form controller is looked up through the platform helper by model class,
                    // rather than being created here.
                    final FormController controller = PlatformHelper.instance().getController(OrmForm.class);
                    // The filter matches forms whose tag equals the dialog's tag and asks for
                    // their fieldItems relation, so that each field definition arrives with the
                    // form.
                    final LBFilter filter = new LBFilter();
                    final LBFilterWhere where = new LBFilterWhere();
                    where.put("tag", getFormTag());
                    filter.setWhere(where);
                    final List<LBFilterInclude> fieldItemsInclude = new OrmCollection<>();
                    fieldItemsInclude.add(new LBFilterInclude("fieldItems"));
                    filter.setInclude(fieldItemsInclude);
                    final List<OrmForm> forms = controller.find(filter);
                    // Zero matches and more than one match both count as failure, so a tag shared
                    // by two forms is rejected in the same way as an unknown tag. The thrown
                    // exception reaches onError, which closes the dialog.
                    if ((forms == null) || (forms.size() != 1)) {
                        throw new RuntimeException("Форма не найдена");
                    }
                    // The single matching form is emitted and then flows to doOnSuccess on the
                    // main thread.
                    emitter.onSuccess(forms.get(0));
                } catch (Exception exc) {
                    // Every failure, including the not-found case, is logged and passed to the
                    // emitter, which routes it to the observer's onError.
                    exc.printStackTrace();
                    emitter.onError(exc);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((disposable) -> {
                        // The form rows are hidden and the spinner shown while loading; updateUI
                        // reverses both.
                        rootContainer.setVisibility(View.GONE);
                        progressLoader.setVisibility(View.VISIBLE);
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess((form) -> {
                        // The form is stored before the answer is built, because updateUI reads it
                        // back through getForm.
                        setForm(form);
                        // The answer links to its form and starts with an empty item list that the
                        // loop below fills, one item per field with a known type.
                        final OrmFormAnswer formAnswer = new OrmFormAnswer();
                        formAnswer.setForm(form);
                        setFormAnswer(formAnswer);
                        OrmCollection<OrmFormAnswer.OrmFieldItem> answerFieldItemList = new OrmCollection<>();
                        formAnswer.setFieldItemList(answerFieldItemList);
                        // Each branch below picks the value type and the default value for one
                        // field type. Most text-like types start as an empty String value, Number
                        // and Date start with a null value of their own type, and YesNo starts at
                        // false.
                        for (OrmForm.OrmFieldItem fieldItem : form.getFieldItemList()) {
                            final OrmFormFieldType fieldType = fieldItem.getFieldType();
                            OrmPolymorphicProperty answerValue = null;
                            // A field with a null type, or with a type not listed below, gets no
                            // answer item and therefore no row in updateUI.
                            if (fieldType != null) {
                                if (fieldType.equals(OrmFormFieldType.ShortText)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.LongText)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.DropDownList)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.SingleOption)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.MultipleOption)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.Email)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.Phone)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.Link)) {
                                    // Link fields carry their label text (the target address) as
                                    // the answer value, so the link itself is submitted with the
                                    // answer.
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, fieldItem.getLabelText(), null, null);
                                } else if (fieldType.equals(OrmFormFieldType.Number)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.Number, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.Date)) {
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.Date, null, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.YesNo)) {
                                    // YesNo starts at false, not null, so the checkbox in updateUI
                                    // can unbox the value and an untouched box is submitted as
                                    // false.
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.Boolean, false, null, null);
                                } else if (fieldType.equals(OrmFormFieldType.Label)) {
                                    // Label fields copy their static label text into the answer,
                                    // so the shown text is also part of the submission.
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, fieldItem.getLabelText(), null, null);
                                } else if (fieldType.equals(OrmFormFieldType.Source)) {
                                    // Source fields record the running app as "name
                                    // version(package)". For example an app named Demo at version
                                    // 1.2 in package org.demo gives "Demo 1.2(org.demo)". updateUI
                                    // has no Source branch, so this value is sent without a
                                    // visible row.
                                    answerValue = new OrmPolymorphicProperty(OrmValueMetadataType.String, String.format(Locale.getDefault(), "%s %s(%s)", ElderenPlatform.instance().getApplicationName(), ElderenPlatform.instance().getVersionName(), ElderenPlatform.instance().getPackageName()), null, null);
                                }
                            }
                            // Only fields that received a default value get an answer item. That
                            // keeps the answer list in step with the rows updateUI can draw.
                            if (answerValue != null) {
                                final OrmFormAnswer.OrmFieldItem answerFieldItem = new OrmFormAnswer.OrmFieldItem();
                                answerFieldItem.setFieldItem(fieldItem);
                                answerFieldItem.setAnswer(answerValue);
                                answerFieldItemList.add(answerFieldItem);
                            }
                        }
                        // The UI is built only after the answer list is complete, because updateUI
                        // draws its rows from that list, not from the form's fields.
                        updateUI();
                    }).subscribe(new DisposableSingleObserver<OrmForm>() {
                @Override
                public void onSuccess(OrmForm form) {
                }

                // Errors from the load are logged, the form dialog is closed, and a message is
                // shown only if the host activity is still active.
                @Override
                public void onError(Throwable exc) {
                    exc.printStackTrace();

                    // Closing first means the user is never left with an empty dialog when no form
                    // could be loaded.
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }

                    // The alert is built on the activity, not on this fragment, because the
                    // fragment's dialog was just dismissed. It is skipped when the activity is
                    // paused or finishing.
                    final OrmActivity activity = getOrmActivity();
                    if ((activity != null) && !activity.isPaused() && !activity.isFinishing()) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        dialogBuilder.setTitle(R.string.error);
                        dialogBuilder.setMessage(StaticHelper.localizeThrowable(exc));
                        dialogBuilder.setNeutralButton(R.string.action_ok, null);
                        dialogBuilder.show();
                    }
                }
            });
        } else {
            updateUI();
        }
    }

    /**
     * Rebuilds the whole dialog from the stored form and answer. Each answer item becomes one row
     * whose controls write back into that item's answer. Submit validates and processes the answer
     * asynchronously. It needs both the form and the answer to be stored first; onViewCreated
     * guarantees that on either path.
     */
    private void updateUI() {
        final View view = getView();
        final OrmForm form = getForm();
        final OrmFormAnswer formAnswer = getFormAnswer();

        // The content container is emptied before rows are added, so calling updateUI again
        // replaces the rows instead of adding duplicates.
        final LinearLayout rootContainer = view.findViewById(R.id.root_container);
        final LinearLayout contentContainer = view.findViewById(R.id.content_container);
        contentContainer.removeAllViews();
        final OrmTextView tv_form_subtitle = view.findViewById(R.id.tv_form_subtitle);
        final OrmTextView tv_required_hint = view.findViewById(R.id.tv_required_hint);
        final Button bn_process = view.findViewById(R.id.bn_process);
        final ProgressBar progressLoader = view.findViewById(R.id.progress_loader);

        // Reverses the loading state set in onViewCreated. This runs on both startup paths, so the
        // direct path never shows the spinner.
        rootContainer.setVisibility(View.VISIBLE);
        progressLoader.setVisibility(View.GONE);

        // An empty or null subtitle hides the subtitle view entirely, so no blank line is left.
        tv_form_subtitle.setText(form.getSubtitle());
        tv_form_subtitle.setVisibility((form.getSubtitle() == null || form.getSubtitle().isEmpty()) ? View.GONE : View.VISIBLE);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(form.getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        // A click on the navigation icon closes the dialog.
        toolbar.setNavigationOnClickListener((navigationIconView) -> {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        // The help action is added only when the form has a redirect address. Its menu id, 1, is
        // the value the click listener below checks for.
        if ((form.getRedirectUrl() != null) && !form.getRedirectUrl().isEmpty()) {
            // The item has no title; it relies on the help icon and is always shown in the
            // toolbar.
            MenuItem redirectMenuItem = toolbar.getMenu().add(Menu.NONE, 1, 0, null);
            redirectMenuItem.setIcon(R.drawable.ic_action_help);
            redirectMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Opens the redirect address with a view intent. When no app can handle it, the error
            // is logged and an alert is shown if the activity is still active.
            toolbar.setOnMenuItemClickListener((menuItem) -> {
                if (menuItem.getItemId() == 1) {
                    // Only ActivityNotFoundException is caught here. Any other exception from
                    // parsing or starting the intent is not handled at this point.
                    try {
                        String redirectUrl = form.getRedirectUrl();
                        Intent redirectIntent = new Intent(Intent.ACTION_VIEW);
                        redirectIntent.setData(Uri.parse(redirectUrl));
                        startActivity(redirectIntent);
                    } catch (ActivityNotFoundException exc) {
                        exc.printStackTrace();

                        final OrmActivity activity = getOrmActivity();
                        if ((activity != null) && !activity.isPaused() && !activity.isFinishing()) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                            dialogBuilder.setTitle(R.string.error);
                            dialogBuilder.setMessage("Не найден браузер для открытия ссылки");
                            dialogBuilder.setNeutralButton(R.string.action_ok, null);
                            dialogBuilder.show();
                        }
                    }
                    // Returning true marks the click as handled. For any other item id the
                    // listener returns false, leaving it to the default handling.
                    return true;
                }
                // Items with other ids are not consumed by this listener.
                return false;
            });
        }

        // Collects the controls whose controllers take part in per-view validation on submit. Only
        // edit-text, spinner and checkbox controls are added. Radio groups, option lists, links
        // and labels are not, so their values are checked only by the DAO validation.
        final List<OrmView> fieldViews = new ArrayList<>();

        // The button uses the form's submit title, with the generic handle string as the fallback
        // that StringHelper applies.
        bn_process.setText(StringHelper.toString(form.getSubmitTitle(), getString(R.string.action_handle)));
        // Each click starts its own Single pipeline: validation and processing on IO, progress and
        // result dialogs on the main thread.
        bn_process.setOnClickListener((submitView) -> {
            // Focus is cleared before the background pipeline starts, ahead of the validation pass
            // that reads the bound values.
            clearFocus();
            // Runs in three stages, and the first failure stops the rest: the validators of each
            // view's controller, then the DAO check of the whole answer, then controller.process.
            // Each failure is turned into a RuntimeException that carries the reason, so onError
            // can show it.
            Single.create((SingleEmitter<OrmFormAnswer> emitter) -> {
                try {
                    // Views are checked in the order their rows were added, so the error shown is
                    // the one for the topmost invalid field.
                    for (OrmView fieldView : fieldViews) {
                        OrmViewController controller = fieldView.getController();
                        if (controller != null) {
                            ValidationResult validationResult = controller.validate();
                            if (!validationResult.isSuccess()) {
                                throw new RuntimeException(validationResult.getReason());
                            }
                        }
                    }
                    // The answer-level checks go through the DAO behind the answer controller.
                    // This cast assumes that controller's DAO is a FormAnswerDao.
                    final FormAnswerController controller = PlatformHelper.instance().getController(OrmFormAnswer.class);
                    ValidationResult validationResult = ((FormAnswerDao) controller.getDao()).validate(formAnswer);
                    if (!validationResult.isSuccess()) {
                        throw new RuntimeException(validationResult.getReason());
                    }
                    // The processed answer replaces the stored one, so a later updateUI would draw
                    // from what process returned.
                    final OrmFormAnswer processedFormAnswer = controller.process(formAnswer);
                    setFormAnswer(processedFormAnswer);
                    emitter.onSuccess(processedFormAnswer);
                } catch (Exception exc) {
                    emitter.onError(exc);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe((disposable) -> {
                        // The progress dialog appears when the pipeline subscribes, and doFinally
                        // removes it after both success and error.
                        showDialog(ProgressDialogFragment.newInstance(R.string.msg_sending_request, R.string.msg_please_wait_a_bit));
                    })
                    .doFinally(() -> {
                        // doFinally runs on success and on error alike, so the progress dialog
                        // never stays open after the pipeline ends.
                        dismissDialog();
                    })
                    .doOnSuccess((processedFormAnswer) -> {
                        // The form dialog closes before the observer's onSuccess shows the
                        // confirmation, which is built on the activity.
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                    }).subscribe(new DisposableSingleObserver<OrmFormAnswer>() {
                @Override
                public void onSuccess(OrmFormAnswer processedFormAnswer) {
                    // The confirmation alert uses the form's after-submit title and subtitle. It
                    // is skipped if the activity is paused or finishing.
                    final OrmForm form = getForm();
                    final OrmActivity activity = getOrmActivity();
                    // Any error from validation, the DAO check or processing lands in onError
                    // below. The form dialog then stays open, so the user can correct the input
                    // and submit again.
                    if ((activity != null) && !activity.isPaused() && !activity.isFinishing()) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        dialogBuilder.setTitle(form.getAfterSubmitTitle());
                        dialogBuilder.setMessage(form.getAfterSubmitSubtitle());
                        dialogBuilder.setNeutralButton(R.string.action_ok, null);
                        dialogBuilder.show();
                    }
                }

                @Override
                public void onError(Throwable exc) {
                    exc.printStackTrace();

                    final OrmActivity activity = getOrmActivity();
                    if ((activity != null) && !activity.isPaused() && !activity.isFinishing()) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                        dialogBuilder.setTitle(R.string.error);
                        dialogBuilder.setMessage(StaticHelper.localizeThrowable(exc));
                        dialogBuilder.setNeutralButton(R.string.action_ok, null);
                        dialogBuilder.show();
                    }
                }
            });
        });

        // Counts fields flagged as required. The total only decides whether the required-field
        // hint at the bottom is shown.
        int requiredFieldCount = 0;
        // Rows follow the answer's item list, not the form's field list, so fields skipped while
        // the answer was built get no row.
        for (OrmFormAnswer.OrmFieldItem answerFieldItem : formAnswer.getFieldItemList()) {
            final OrmForm.OrmFieldItem fieldItem = answerFieldItem.getFieldItem();
            final OrmFormFieldType fieldType = fieldItem.getFieldType();

            // The current value is read once per row and used to restore the spinner, radio and
            // list selections. A SQLException while reading it is logged, and the value stays
            // null.
            Object answerValue = null;
            if (answerFieldItem.getAnswer() != null) {
                try {
                    answerValue = answerFieldItem.getAnswer().getValue();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
            }
            // Required fields add one each. The editable row titles also get a " *" suffix; the
            // Link, YesNo and Label titles show the plain name.
            requiredFieldCount += (fieldItem.isRequired()) ? 1 : 0;

            // A null type draws nothing. Each branch inflates its own row layout and adds it to
            // the content container with width matching the parent, wrap-content height and a
            // weight of 100.
            if (fieldType != null) {
                if (fieldType.equals(OrmFormFieldType.ShortText)) {
                    // The row is inflated with no parent; its layout params are supplied when it
                    // is added to the container.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_short_text, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    // Each row layout reuses the same child ids, so each inflated child gets a
                    // freshly generated id to keep ids distinct when several rows of one kind sit
                    // in the container.
                    tv_title.setId(ViewCompat.generateViewId());
                    // A required field named "Age" shows as "Age *". A null name gives the text
                    // "null" here, but the next line hides the title in that case.
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    // The edit control is bound to the item's "answer" property through an
                    // observable wrapper, and shows the value through a formatter built from that
                    // same property.
                    final OrmEditTextView et_value = fieldView.findViewById(R.id.et_value);
                    fieldViews.add(et_value);
                    et_value.setId(ViewCompat.generateViewId());
                    et_value.setHint(fieldItem.getHint());
                    et_value.register(new OrmModelObservable<>(answerFieldItem, "answer"), null, new OrmPolymorphicPropertyFormatter(answerFieldItem.getAnswer()));
                    // Length checks apply only when the value is not null and the matching limit
                    // is above zero. With min 3 and max 10, "ab" fails the minimum, "abcdefghijk"
                    // (11) fails the maximum, and null passes both checks.
                    et_value.getController().addValueValidator(new OrmValueValidator<OrmPolymorphicProperty>() {
                        @Override
                        public ValidationResult validate(@Nullable OrmPolymorphicProperty property) throws Exception {
                            final String answerValue = (property != null) ? (String) property.getValue() : null;
                            // The minimum is checked before the maximum, so only one message is
                            // returned even if the limits conflict.
                            if ((answerValue != null) && (fieldItem.getMinTextLength() > 0) && (answerValue.length() < fieldItem.getMinTextLength())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_string_min_length, fieldItem.getMinTextLength()));
                            } else if ((answerValue != null) && (fieldItem.getMaxTextLength() > 0) && (answerValue.length() > fieldItem.getMaxTextLength())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_string_max_length, fieldItem.getMaxTextLength()));
                            } else {
                                return ValidationResult.newInstance(true, null);
                            }
                        }
                    });

                    // Each row gets the same layout params; the weight of 100 is the third
                    // constructor argument.
                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.LongText)) {
                    // Long text rows follow the short text rule: same binding and same length
                    // checks, with only the inflated layout being different.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_long_text, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final OrmEditTextView et_value = fieldView.findViewById(R.id.et_value);
                    fieldViews.add(et_value);
                    et_value.setId(ViewCompat.generateViewId());
                    et_value.setHint(fieldItem.getHint());
                    et_value.register(new OrmModelObservable<>(answerFieldItem, "answer"), null, new OrmPolymorphicPropertyFormatter(answerFieldItem.getAnswer()));

                    et_value.getController().addValueValidator(new OrmValueValidator<OrmPolymorphicProperty>() {
                        @Override
                        public ValidationResult validate(@Nullable OrmPolymorphicProperty property) throws Exception {
                            final String answerValue = (property != null) ? (String) property.getValue() : null;
                            if ((answerValue != null) && (fieldItem.getMinTextLength() > 0) && (answerValue.length() < fieldItem.getMinTextLength())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_string_min_length, fieldItem.getMinTextLength()));
                            } else if ((answerValue != null) && (fieldItem.getMaxTextLength() > 0) && (answerValue.length() > fieldItem.getMaxTextLength())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_string_max_length, fieldItem.getMaxTextLength()));
                            } else {
                                return ValidationResult.newInstance(true, null);
                            }
                        }
                    });

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.DropDownList)) {
                    // Dropdown rows fill a spinner from the field's fixed option list. The adapter
                    // loads asynchronously, and the stored answer is selected once loading
                    // completes.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_dropdown_list, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    // The spinner joins fieldViews, so its controller's validators run on submit
                    // even though its value is written by the selection listener below.
                    final OrmSpinnerView sp_value = fieldView.findViewById(R.id.sp_value);
                    fieldViews.add(sp_value);
                    sp_value.setId(ViewCompat.generateViewId());
                    // The select statement ignores the incoming data and returns a new list copied
                    // from the field's options, so the adapter never works on the option array
                    // itself.
                    final OrmListSpinnerAdapter<String> valueAdapter = new OrmListSpinnerAdapter<>(getActivity(), String.class);
                    valueAdapter.setSelectStatement(new OrmSelectStatement<List<String>>() {
                        @Override
                        public List<String> select(List<String> data) throws Exception {
                            return Lists.newArrayList(fieldItem.getAnswerOptionList());
                        }
                    });
                    valueAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
                    // answerValue is reassigned earlier in the loop, so it is copied into a final
                    // local for use inside the completion callback.
                    final Object finalAnswerValue = answerValue;
                    // reload runs the select statement; the completion callback then sets up the
                    // spinner and is the only place where the listener is attached.
                    valueAdapter.reload().subscribe(new DisposableCompletableObserver() {
                        @Override
                        public void onComplete() {
                            // The listener is removed while the adapter is swapped and the stored
                            // answer is selected again. It is attached only afterwards, so
                            // restoring the selection does not go through the listener.
                            sp_value.setOnItemSelectedListener(null);
                            // The nothing-selected wrapper shows the field's hint as its prompt
                            // when there is one, and uses its default prompt otherwise.
                            if ((fieldItem.getHint() != null) && !fieldItem.getHint().isEmpty()) {
                                sp_value.setAdapter(new OrmNothingSelectedSpinnerAdapter(valueAdapter, getActivity(), String.class, fieldItem.getHint()));
                            } else {
                                sp_value.setAdapter(new OrmNothingSelectedSpinnerAdapter(valueAdapter, getActivity(), String.class));
                            }
                            // A null answer leaves the spinner on the prompt. Otherwise the
                            // wrapper's position for the value is narrowed from long to int and
                            // selected.
                            if (finalAnswerValue != null) {
                                final int position = (int) ((OrmNothingSelectedSpinnerAdapter) sp_value.getAdapter()).getItemPosition(finalAnswerValue);
                                sp_value.setSelection(position);
                            }
                            // Picking an item writes its text into the answer, and clearing the
                            // selection writes null.
                            sp_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    final String item = StringHelper.toString(parent.getItemAtPosition(position));
                                    // The item text goes through StringHelper.toString before it
                                    // is stored.
                                    answerFieldItem.getAnswer().setValue(item);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    answerFieldItem.getAnswer().setValue(null);
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();

                            final OrmActivity activity = getOrmActivity();
                            if ((activity != null) && !activity.isPaused() && !activity.isFinishing()) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                                dialogBuilder.setTitle(R.string.error);
                                dialogBuilder.setMessage(StaticHelper.localizeThrowable(e));
                                dialogBuilder.setNeutralButton(R.string.action_ok, null);
                                dialogBuilder.show();
                            }

                        }
                    });

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.SingleOption)) {
                    // Single-option rows build one radio button per option at runtime. The button
                    // whose text equals the stored answer starts checked.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_single_option, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final RadioGroup rg_value = fieldView.findViewById(R.id.rg_value);
                    // The group is not added to fieldViews, so its value is checked only by the
                    // DAO validation on submit.
                    rg_value.setId(ViewCompat.generateViewId());

                    // With a null option list the group stays empty and no listener is attached.
                    if (fieldItem.getAnswerOptionList() != null) {
                        // Maps each generated button id to its option index, because the change
                        // listener receives only the checked id. For example, with options A, B
                        // and C given ids 7, 8 and 9, checking id 8 looks up index 1 and stores
                        // "B".
                        final SparseIntArray optionIndexes = new SparseIntArray(fieldItem.getAnswerOptionList().length);
                        for (int index = 0; index < fieldItem.getAnswerOptionList().length; index++) {
                            String option = fieldItem.getAnswerOptionList()[index];
                            // Buttons are created in option order, and each gets a generated id
                            // before it is added, so the id stored in the map is the one the group
                            // reports.
                            RadioButton radioButton = new RadioButton(getOrmActivity());
                            radioButton.setText(option);
                            radioButton.setId(ViewCompat.generateViewId());
                            // The stored value is compared to each option's text with equals, so
                            // only an exact match restores the check.
                            if ((answerValue != null) && answerValue.equals(option)) {
                                radioButton.setChecked(true);
                            }
                            rg_value.addView(radioButton);
                            optionIndexes.put(radioButton.getId(), index);
                        }
                        // Stores the checked option's text in the answer on every change,
                        // including the change made when the user first picks one.
                        rg_value.setOnCheckedChangeListener((radioGroup, selectedId) -> {
                            String option = fieldItem.getAnswerOptionList()[optionIndexes.get(selectedId)];
                            answerFieldItem.getAnswer().setValue(option);

                        });
                    }

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.MultipleOption)) {
                    // Multiple-option rows use a non-scrolling list in multiple-choice mode. The
                    // answer holds a String array of the checked options.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_multiple_option, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final NonScrollListView lv_value = fieldView.findViewById(R.id.lv_value);
                    lv_value.setId(ViewCompat.generateViewId());
                    if (fieldItem.getAnswerOptionList() != null) {
                        // The adapter wraps the option array itself, with the platform's
                        // multiple-choice row layout.
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getOrmActivity(), android.R.layout.simple_list_item_multiple_choice, fieldItem.getAnswerOptionList());
                        lv_value.setAdapter(arrayAdapter);
                        lv_value.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        // On every click the whole checked set is rebuilt from the list's checked
                        // positions and stored, so the answer always reflects every box, not only
                        // the last one clicked.
                        lv_value.setOnItemClickListener((parent, item, position, id) -> {
                            // A HashSet collects the checked options, so duplicate option texts
                            // collapse into one, and the array order follows the set's iteration
                            // rather than the list order.
                            Set<String> options = new HashSet<>();
                            SparseBooleanArray checked = lv_value.getCheckedItemPositions();
                            for (int i = 0; i < arrayAdapter.getCount(); i++) {
                                if (checked.get(i, false)) {
                                    options.add(arrayAdapter.getItem(i));
                                }
                            }
                            // Passing an array sized to the set gives exactly one slot per checked
                            // option; when nothing is checked an empty array is stored.
                            answerFieldItem.getAnswer().setValue(options.toArray(new String[options.size()]));
                        });
                        // Restoring the checks assumes the stored value is a String array, as
                        // written by the click listener. Each option is checked at the adapter
                        // position of its text.
                        if (answerValue != null) {
                            final String[] options = (String[]) answerValue;
                            for (String option : options) {
                                int position = arrayAdapter.getPosition(option);
                                lv_value.setItemChecked(position, true);
                            }
                        }
                    }

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.Email)) {
                    // Email rows follow the text binding and add a format check after the length
                    // checks.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_email, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final OrmEditTextView et_value = fieldView.findViewById(R.id.et_value);
                    fieldViews.add(et_value);
                    et_value.setId(ViewCompat.generateViewId());
                    et_value.setHint(fieldItem.getHint());
                    et_value.register(new OrmModelObservable<>(answerFieldItem, "answer"), null, new OrmPolymorphicPropertyFormatter(answerFieldItem.getAnswer()));
                    et_value.getController().addValueValidator(new OrmValueValidator<OrmPolymorphicProperty>() {
                        @Override
                        public ValidationResult validate(@Nullable OrmPolymorphicProperty property) throws Exception {
                            final String answerValue = (property != null) ? (String) property.getValue() : null;
                            if ((answerValue != null) && (fieldItem.getMinTextLength() > 0) && (answerValue.length() < fieldItem.getMinTextLength())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_string_min_length, fieldItem.getMinTextLength()));
                            } else if ((answerValue != null) && (fieldItem.getMaxTextLength() > 0) && (answerValue.length() > fieldItem.getMaxTextLength())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_string_max_length, fieldItem.getMaxTextLength()));
                            } else if ((answerValue != null) && !PatternsCompat.EMAIL_ADDRESS.matcher(answerValue).matches()) {
                                return ValidationResult.newInstance(false, R.string.msg_invalid_email);
                            } else {
                                return ValidationResult.newInstance(true, null);
                            }
                        }
                    });

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.Phone)) {
                    // Phone rows use the text binding with no added validator; input is shaped by
                    // a mask watcher instead.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_phone, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final OrmEditTextView et_value = fieldView.findViewById(R.id.et_value);
                    fieldViews.add(et_value);
                    et_value.setId(ViewCompat.generateViewId());
                    et_value.setHint(fieldItem.getHint());
                    et_value.register(new OrmModelObservable<>(answerFieldItem, "answer"), null, new OrmPolymorphicPropertyFormatter(answerFieldItem.getAnswer()));
                    // The watcher reformats the text against the given mask pattern as it changes.
                    et_value.addTextChangedListener(new MaskTextWatcher("+# ### ### ## ##"));

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.Link)) {
                    // Link rows show a tappable text that opens the field's label text as an
                    // address. They have no answer control, since the value was set to the label
                    // text when the answer was built.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_link, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    // Link titles never get the required marker, though the field still counts
                    // toward the required hint.
                    tv_title.setText(fieldItem.getName());
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    // hrefUri only decides visibility: if parsing the label text throws, it stays
                    // null and the link text is hidden.
                    Uri hrefUri = null;
                    try {
                        hrefUri = Uri.parse(fieldItem.getLabelText());
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    final OrmTextView tv_value = fieldView.findViewById(R.id.tv_value);
                    tv_value.setId(ViewCompat.generateViewId());
                    // The visible text is the field's hint, with the raw label text as the
                    // fallback, so the address itself shows when no hint is set.
                    tv_value.setText(StringHelper.toString(fieldItem.getHint(), fieldItem.getLabelText()));
                    tv_value.setVisibility((hrefUri != null) ? View.VISIBLE : View.GONE);
                    // The address is parsed again on each click, not taken from hrefUri. If no app
                    // can open it, the error is logged and an alert is shown while the activity is
                    // still active.
                    tv_value.setOnClickListener((valueView) -> {
                        try {
                            Uri redirectUri = Uri.parse(fieldItem.getLabelText());
                            Intent redirectIntent = new Intent(Intent.ACTION_VIEW);
                            redirectIntent.setData(redirectUri);
                            startActivity(redirectIntent);
                        } catch (ActivityNotFoundException exc) {
                            exc.printStackTrace();

                            final OrmActivity activity = getOrmActivity();
                            if ((activity != null) && !activity.isPaused() && !activity.isFinishing()) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                                dialogBuilder.setTitle(R.string.error);
                                dialogBuilder.setMessage("Не найден браузер для открытия ссылки");
                                dialogBuilder.setNeutralButton(R.string.action_ok, null);
                                dialogBuilder.show();
                            }
                        }
                    });

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.Number)) {
                    // Number rows use the text binding. Their validator treats the value as a
                    // Number and compares its long value with the field's limits.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_number, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final OrmEditTextView et_value = fieldView.findViewById(R.id.et_value);
                    fieldViews.add(et_value);
                    et_value.setId(ViewCompat.generateViewId());
                    et_value.setHint(fieldItem.getHint());
                    et_value.register(new OrmModelObservable<>(answerFieldItem, "answer"), null, new OrmPolymorphicPropertyFormatter(answerFieldItem.getAnswer()));

                    // A limit takes effect only when it is above zero, so a minimum or maximum of
                    // zero or below turns that check off. With min 5 and max 100, 3 fails the
                    // minimum, 150 fails the maximum and 50 passes.
                    et_value.getController().addValueValidator(new OrmValueValidator<OrmPolymorphicProperty>() {
                        @Override
                        public ValidationResult validate(@Nullable OrmPolymorphicProperty property) throws Exception {
                            final Number answerValue = (property != null) ? (Number) property.getValue() : null;
                            // longValue drops any fraction before comparing, so with a minimum of
                            // 5 the value 4.9 becomes 4 and fails.
                            if ((answerValue != null) && (fieldItem.getMinNumber() > 0) && (answerValue.longValue() < fieldItem.getMinNumber())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_number_min_length, fieldItem.getMinNumber()));
                            } else if ((answerValue != null) && (fieldItem.getMaxNumber() > 0) && (answerValue.longValue() > fieldItem.getMaxNumber())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_number_max_length, fieldItem.getMaxNumber()));
                            } else {
                                return ValidationResult.newInstance(true, null);
                            }
                        }
                    });

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.Date)) {
                    // Date rows show the value in an edit control, but the value is set through a
                    // picker dialog opened on click, not by typing.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_date, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName() + ((fieldItem.isRequired()) ? " *" : ""));
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final OrmEditTextView et_value = fieldView.findViewById(R.id.et_value);
                    fieldViews.add(et_value);
                    et_value.setId(ViewCompat.generateViewId());
                    et_value.setHint(fieldItem.getHint());
                    // Unlike the other edit rows, this binding passes an observer that writes the
                    // new value back into the item's answer.
                    et_value.register(new OrmModelObservable<>(answerFieldItem, "answer"), (OrmValueObserver<OrmPolymorphicProperty>) (oldProperty, newProperty) -> {
                        answerFieldItem.getAnswer().setValue(newProperty);
                    }, new OrmPolymorphicPropertyFormatter(answerFieldItem.getAnswer()));

                    // Bounds are checked only when both the value and the bound are not null.
                    // isBefore and isAfter are strict, so a date equal to either bound passes.
                    et_value.getController().addValueValidator(new OrmValueValidator<OrmPolymorphicProperty>() {
                        @Override
                        public ValidationResult validate(@Nullable OrmPolymorphicProperty property) throws Exception {
                            final DateTime answerValue = (property != null) ? (DateTime) property.getValue() : null;
                            if ((answerValue != null) && (fieldItem.getMinDate() != null) && answerValue.isBefore(fieldItem.getMinDate())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_date_min_length, DateTimeHelper.dateFormat(fieldItem.getMinDate())));
                            } else if ((answerValue != null) && (fieldItem.getMaxDate() != null) && answerValue.isAfter(fieldItem.getMaxDate())) {
                                return ValidationResult.newInstance(false, getString(R.string.format_msg_err_validation_date_max_length, DateTimeHelper.dateFormat(fieldItem.getMaxDate())));
                            } else {
                                return ValidationResult.newInstance(true, null);
                            }
                        }
                    });

                    // Each click builds a new picker that opens on the calendar view, limited to
                    // the field's minimum and maximum dates when they are set.
                    et_value.setOnClickListener((dateView) -> {
                        final SwitchDateTimeDialogFragment dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(
                                getString(R.string.msg_pick_period),
                                getString(R.string.action_ok),
                                getString(R.string.action_cancel),
                                getString(R.string.action_clear),
                                Locale.getDefault().getLanguage()
                        );
                        // The picker starts on the calendar view rather than the time view.
                        dateTimeDialogFragment.startAtCalendarView();
                        // The picker always opens at the current moment, not at the stored answer.
                        final DateTime selectedDateTime = DateTime.now();
                        // Assign values
                        if (fieldItem.getMinDate() != null) {
                            // The Joda bounds are converted to java.util.Date because the picker's
                            // setters take that type.
                            dateTimeDialogFragment.setMinimumDateTime(fieldItem.getMinDate().toDate());
                        }
                        if (fieldItem.getMaxDate() != null) {
                            dateTimeDialogFragment.setMaximumDateTime(fieldItem.getMaxDate().toDate());
                        }
                        // The default is set after the bounds; whether a default outside them is
                        // clamped depends on the picker.
                        dateTimeDialogFragment.setDefaultDateTime(selectedDateTime.toDate());
                        dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
                            @Override
                            public void onPositiveButtonClick(Date date) {
                                // Only the day is kept: a pick of 14:35 on some day is stored as
                                // that day at 00:00 in the default zone. The view is then
                                // refreshed so it shows the new value.
                                DateTime selectedDate = (new DateTime(date)).withTimeAtStartOfDay();
                                answerFieldItem.getAnswer().setValue(selectedDate);
                                // Setting the value directly does not update the control by
                                // itself, so refresh is subscribed to redraw it.
                                et_value.refresh().subscribe(new DisposableReloadObserver());
                            }

                            @Override
                            public void onNegativeButtonClick(Date date) {

                            }

                            @Override
                            public void onNeutralButtonClick(Date date) {
                                // The neutral (clear) button stores null and refreshes the view;
                                // the negative button leaves the value unchanged.
                                answerFieldItem.getAnswer().setValue(null);
                                et_value.refresh().subscribe(new DisposableReloadObserver());
                            }
                        });
                        // The picker is shown in the child fragment manager under the shared tag.
                        dateTimeDialogFragment.show(getChildFragmentManager(), DIALOG_TAG_DEFAULT);
                    });

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.YesNo)) {
                    // YesNo rows bind a checkbox to the Boolean answer. The value defaults to
                    // false, which keeps the unboxing in setChecked from meeting a null.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_yesno, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    // The title shows the name without the required marker; the checkbox text
                    // comes from the field's label text.
                    tv_title.setText(fieldItem.getName());
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final OrmCheckBoxView cb_value = fieldView.findViewById(R.id.cb_value);
                    fieldViews.add(cb_value);
                    cb_value.setId(ViewCompat.generateViewId());
                    cb_value.setText(fieldItem.getLabelText());
                    // The stored Boolean is unboxed into setChecked; a SQLException from reading
                    // it is logged and the box stays in its layout default.
                    try {
                        cb_value.setChecked((Boolean) answerFieldItem.getAnswer().getValue());
                    } catch (SQLException exc) {
                        exc.printStackTrace();
                    }
                    // Every toggle writes the new state straight into the answer, so no extra step
                    // is needed on submit.
                    cb_value.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        answerFieldItem.getAnswer().setValue(isChecked);
                    });

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                } else if (fieldType.equals(OrmFormFieldType.Label)) {
                    // Label rows are read-only: the name as title and the label text as body. The
                    // label text was also copied into the answer when it was built.
                    final View fieldView = getLayoutInflater().inflate(R.layout.view_form_field_label, null);
                    final OrmTextView tv_title = fieldView.findViewById(R.id.tv_title);
                    tv_title.setId(ViewCompat.generateViewId());
                    tv_title.setText(fieldItem.getName());
                    tv_title.setVisibility((fieldItem.getName() == null || fieldItem.getName().isEmpty()) ? View.GONE : View.VISIBLE);

                    final OrmTextView tv_value = fieldView.findViewById(R.id.tv_value);
                    tv_value.setId(ViewCompat.generateViewId());
                    // This shows the field definition's label text, not the answer value, although
                    // the two start out equal.
                    tv_value.setText(fieldItem.getLabelText());

                    contentContainer.addView(fieldView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
                }
            }
        }
        // The hint explaining the required marker shows only when at least one field is required,
        // as counted over all rows, including those whose titles do not show the marker.
        tv_required_hint.setVisibility((requiredFieldCount > 0) ? View.VISIBLE : View.GONE);
    }

}
