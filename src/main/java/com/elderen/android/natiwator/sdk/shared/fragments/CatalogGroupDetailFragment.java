/*
 * Shows and edits one catalog group, read from the host's "object" value, by binding nine edit
 * views to the object's fields and its parent relation. onViewCreated finds the views and
 * registers an observable and a formatter for each one. onResume asks the DAO whether the object
 * may be edited, then enables or locks the views to match. Tapping the parent field opens a
 * selection list, and the group it returns is written to the object in onFragmentResult; a long
 * press opens the current parent in its own detail screen. validate rejects a missing or empty
 * name.
 */
package com.elderen.android.natiwator.sdk.shared.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupSelectionListActivity;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmRelationObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;

import java.sql.SQLException;

import org.joda.time.DateTime;

/**
 * Представление элемента данных класса {@link OrmCatalog}.
 *
 * @see OrmFragment
 */
public class CatalogGroupDetailFragment<T extends OrmCatalog> extends OrmFragment {
    /**
     * Request code used both to start the parent selection list and to recognise its reply in
     * onFragmentResult.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PARENT = 0;

    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<T> etParent;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * Reads the model stored under "object". Every method calls this again instead of caching the
     * value, so each one sees whatever is held there at that moment.
     */
    public T getCatalogGroup() {
        return getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalog_group_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etParent = view.findViewById(R.id.et_parent);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);

        // An SQLException from getDao, canEdit or a later call stops the remaining registrations,
        // so views after that point stay unbound; the exception is only logged.
        try {
            // The DAO is found by the object's runtime class, because type erasure leaves T
            // unavailable at run time.
            final CatalogDao dao = ProjectHelper.instance().getDao(getCatalogGroup().getClass());
            final T object = getCatalogGroup();
            // The edit right is read once here, and the parent click listener keeps this value;
            // onResume computes it again, but only for view availability.
            final boolean canAddOrEdit = dao.canEdit(object);

            // No formatter is given for the sequence number, and refreshUiAvailability always
            // makes this field read-only.
            etSequenceNumber.register(
                    new OrmModelObservable<>(object, "sequence_number"),
                    null,
                    null
            );

            etName.register(
                    new OrmModelObservable<>(object, "name"),
                    null,
                    new OrmStringFormatter()
            );

            etDisplayName.register(
                    new OrmModelObservable<>(object, "display_name"),
                    null,
                    new OrmStringFormatter()
            );

            // The parent is bound through the "parent_id" relation using the DAO's data class, so
            // the view holds a T rather than the raw key.
            etParent.register(
                    new OrmRelationObservable<>(object, dao.getDataClass(), "parent_id"),
                    null,
                    null
            );
            // The tap does nothing unless editing was allowed when the view was created. The DAO's
            // data class name goes under "modelClass" so the list knows which catalog to query.
            etParent.setOnClickListener(v -> {
                if (canAddOrEdit) {
                    Bundle selectionBundle = new Bundle();
                    BundleHelper.put(getActivity(), selectionBundle, "modelClass", dao.getDataClass().getName());
                    Intent selectionIntent = new Intent(getContext(), CatalogGroupSelectionListActivity.class);
                    selectionIntent.putExtras(selectionBundle);
                    startActivityForResult(selectionIntent, ACTIVITY_REQUEST_SELECT_PARENT);
                }
            });
            // The long press returns true on every path, even when there is no parent or an
            // SQLException occurs, so the press is always consumed.
            etParent.setOnLongClickListener(v -> {
                try {
                    // getParent can throw SQLException, which the catch below logs, and the press
                    // then does nothing.
                    OrmCatalog parentCatalogGroup = object.getParent();
                    if (parentCatalogGroup != null) {
                        OrmActivity ormActivity = getOrmActivity();
                        if (ormActivity != null) {
                            // The soft keyboard is kept hidden on this window before the parent's
                            // detail screen opens on top.
                            ormActivity.getWindow()
                                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }
                        Bundle bundle = new Bundle();
                        BundleHelper.put(getActivity(), bundle, "object", parentCatalogGroup);
                        Intent parentCatalogGroupDetailIntent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        parentCatalogGroupDetailIntent.putExtras(bundle);
                        startActivity(parentCatalogGroupDetailIntent);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return true;
            });

            etSyncState.register(
                    new OrmModelObservable<>(object, "sync_state"),
                    null,
                    new OrmSyncStateFormatter()
            );

            etDeleted.register(
                    new OrmModelObservable<>(object, "deleted"),
                    null,
                    new OrmBooleanFormatter()
            );

            etCreatedAt.register(
                    new OrmModelObservable<>(object, "created_at"),
                    null,
                    new OrmDateTimeFormatter()
            );

            etUpdatedAt.register(
                    new OrmModelObservable<>(object, "updated_at"),
                    null,
                    new OrmDateTimeFormatter()
            );

            etPriority.register(
                    new OrmModelObservable<>(object, "priority"),
                    null,
                    new OrmDecimalFormatter()
            );
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The edit right is recomputed on every resume, so a change made while another screen was
        // on top is applied here.
        try {
            final T object = getCatalogGroup();
            final CatalogDao dao = ProjectHelper.instance().getDao(object.getClass());
            final boolean canAddOrEdit = dao.canEdit(object);
            refreshUiAvailability(canAddOrEdit);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //<editor-fold desc="Validation">
    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Focus is cleared first, so any field still being edited loses focus before the object's
        // name is checked.
        if (getView() != null) {
            View focusedItem = getView().findFocus();
            if (focusedItem != null) {
                focusedItem.clearFocus();
            }
        }

        final T object = getCatalogGroup();
        // Both null and "" fail this check, but a name of " " passes because only isEmpty is
        // tested.
        if (object.getName() == null || object.getName().isEmpty()) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }

        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private void refreshUiAvailability(boolean canAddOrEdit) {
        // Fields fall into two sets: editable ones (name, display name, parent, priority) and
        // always read-only ones (sequence number, sync state, deleted, created, updated). For the
        // read-only set, setFocusable(false) overrides the earlier setFocusable(canAddOrEdit) and
        // TYPE_NULL blocks typing, while setEnabled still follows the flag.
        etSequenceNumber.setEnabled(canAddOrEdit);
        etSequenceNumber.setFocusable(canAddOrEdit);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);

        etName.setEnabled(canAddOrEdit);
        etName.setFocusable(canAddOrEdit);
        // When editable, the field takes plain text without suggestions; otherwise TYPE_NULL stops
        // the keyboard from giving input.
        etName.setInputType(canAddOrEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(canAddOrEdit);
        etName.setClickable(canAddOrEdit);

        etDisplayName.setEnabled(canAddOrEdit);
        etDisplayName.setFocusable(canAddOrEdit);
        etDisplayName.setInputType(canAddOrEdit ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(canAddOrEdit);
        etDisplayName.setClickable(canAddOrEdit);

        // The parent field gets no input type, because it is changed only through the selection
        // list.
        etParent.setEnabled(canAddOrEdit);
        etParent.setFocusable(canAddOrEdit);
        etParent.setClickable(canAddOrEdit);

        etSyncState.setEnabled(canAddOrEdit);
        etSyncState.setFocusable(canAddOrEdit);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);

        etDeleted.setEnabled(canAddOrEdit);
        etDeleted.setFocusable(canAddOrEdit);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);

        etCreatedAt.setEnabled(canAddOrEdit);
        etCreatedAt.setFocusable(canAddOrEdit);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);

        etUpdatedAt.setEnabled(canAddOrEdit);
        etUpdatedAt.setFocusable(canAddOrEdit);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);

        etPriority.setEnabled(canAddOrEdit);
        etPriority.setFocusable(canAddOrEdit);
        // When editable, the keyboard is numeric with a decimal point, e.g. "2.5"; there is no
        // signed flag, so no minus key is requested.
        etPriority.setInputType(canAddOrEdit ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(canAddOrEdit);
        etPriority.setClickable(canAddOrEdit);
    }
    //</editor-fold>

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> extras) {
        // Only the parent-selection reply is handled. A cancelled result, or one without "object",
        // leaves the parent unchanged.
        if (requestCode == ACTIVITY_REQUEST_SELECT_PARENT) {
            if (resultCode == Activity.RESULT_OK) {
                if (extras.containsKey("object")) {
                    // The value under "object" must be an OrmCatalog, or this cast throws
                    // ClassCastException.
                    final OrmCatalog result = (OrmCatalog) extras.get("object");
                    getCatalogGroup().setParent(result);
                }
            }
        }
    }
}
