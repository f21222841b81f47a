/*
 * Detail form for the package set that the parent activity holds under "object". The fragment
 * binds nine OrmEditTextView fields to model columns by name. The model is fetched from the parent
 * on every access, so the form, the activity's save and the unit selection all work on one shared
 * instance. onViewCreated binds the fields and the unit click handlers, onResume applies the DAO's
 * canEdit result to each field, validate checks the name and unit before the activity saves, and
 * onFragmentResult writes a chosen unit into the model.
 */
package com.elderen.tradeagent.packagesets.packageset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.shared.activities.ContainerActivity;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmBooleanFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDateTimeFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmDecimalFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.formatters.OrmSyncStateFormatter;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.productunits.productunit.ProductUnitActivity;
import com.elderen.tradeagent.productunits.productunitlist.ProductBaseUnitListFragment;

import java.sql.SQLException;

import org.joda.time.DateTime;

public class PackageSetDetailFragment extends OrmFragment {
    /**
     * Works only inside an activity that stores the object under "object", as PackageSetActivity
     * does.
     */
    public OrmProductUnitPackageSet getPackageSet() {
        return getParentValue("object");
    }
    
    /**
     * All field references are assigned in onViewCreated and are null before it.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<OrmProductUnit> etProductUnit;
    private OrmEditTextView<OrmModel.SyncState> etSyncState;
    private OrmEditTextView<Boolean> etDeleted;
    private OrmEditTextView<DateTime> etCreatedAt;
    private OrmEditTextView<DateTime> etUpdatedAt;
    private OrmEditTextView<OrmDecimal> etPriority;

    /**
     * The request code that onFragmentResult matches to recognise a unit selection.
     */
    private static final int ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_package_set, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etProductUnit = view.findViewById(R.id.et_product_unit);
        etSyncState = view.findViewById(R.id.et_sync_state);
        etDeleted = view.findViewById(R.id.et_deleted);
        etCreatedAt = view.findViewById(R.id.et_created_at);
        etUpdatedAt = view.findViewById(R.id.et_updated_at);
        etPriority = view.findViewById(R.id.et_priority);

        // If the DAO lookup or canEdit throws SQLException, the stack trace is printed and every
        // registration after that point is skipped.
        try {
            final ProductUnitPackageSetDao dao = ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
            final OrmProductUnitPackageSet model = getPackageSet();
            // Computed once here and captured by the click listener below; onResume recomputes
            // field states, but the listener keeps this value.
            final boolean editable = dao.canEdit(model);
            //Номер
            etSequenceNumber.register(new OrmModelObservable<>(model, "sequence_number"), null, null);
            //Наименование
            etName.register(new OrmModelObservable<>(model, "name"), null, new OrmStringFormatter());
            //Наименование для печати
            etDisplayName.register(new OrmModelObservable<>(model, "display_name"), null, new OrmStringFormatter());
            //Единица измерения
            etProductUnit.register(new OrmModelObservable<>(model, "unit"), null, null);
            // A tap opens a unit picker only when the object is editable.
            etProductUnit.setOnClickListener(target -> {
                //Выбираем единицу измерения
                if (editable) {
                    final Bundle containerActivityBundle = new Bundle();
                    // The container activity gets pagination off, selection mode on, and the list
                    // fragment class to host; its result is handled under this request code in
                    // onFragmentResult.
                    BundleHelper.put(getActivity(), containerActivityBundle, "pagination", false);
                    BundleHelper.put(getActivity(), containerActivityBundle, "selection", true);
                    BundleHelper.put(getActivity(), containerActivityBundle, "fragmentClasses", ProductBaseUnitListFragment.class.getName());
                    final Intent containerActivityIntent = new Intent(getContext(), ContainerActivity.class);
                    containerActivityIntent.putExtras(containerActivityBundle);
                    startActivityForResult(containerActivityIntent, ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT);
                }
            });
            // A long press opens the chosen unit for viewing, editable or not, and returning true
            // consumes the press so no click follows.
            etProductUnit.setOnLongClickListener(target -> {
                //Открываем единицу измерения для просмотра
                if (model.getUnit() != null) {
                    final Bundle bundle = new Bundle();
                    // Passes the unit under the same "object" key convention that the package set
                    // uses.
                    BundleHelper.put(null, bundle, "object", model.getUnit());
                    final Intent intent = new Intent(getActivity(), ProductUnitActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            });
            //Состояние синхронизации
            etSyncState.register(new OrmModelObservable<>(model, "sync_state"), null, new OrmSyncStateFormatter());
            //Удалено
            etDeleted.register(new OrmModelObservable<>(model, "deleted"), null, new OrmBooleanFormatter());
            //Дата создания
            etCreatedAt.register(new OrmModelObservable<>(model, "created_at"), null, new OrmDateTimeFormatter());
            //Дата изменения
            etUpdatedAt.register(new OrmModelObservable<>(model, "updated_at"), null, new OrmDateTimeFormatter());
            //Приоритет
            etPriority.register(new OrmModelObservable<>(model, "priority"), null, new OrmDecimalFormatter());

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Editability is re-evaluated on every resume, including after returning from the unit
        // picker.
        super.onResume();
        //Видимость
        try {
            final ProductUnitPackageSetDao dao = ProjectHelper.instance().getDao(OrmProductUnitPackageSet.class);
            refreshUiAvailability(dao.canEdit(getPackageSet()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public OrmValueValidator.ValidationResult validate() {
        // Focus is dropped from whichever field holds it before the model is read.
        if (getView() != null) {
            View view = getView().findFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        final OrmProductUnitPackageSet model = getPackageSet();
        //Наименование
        if (model.getName() == null || model.getName().isEmpty()) {
            // A null or empty name fails; a name of only spaces is not empty and passes.
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_name_not_defined);
        }
        // A unit is required only for the ELEMENT element type; other element types pass without a
        // unit.
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT) && model.getUnit() == null) {
            return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_unit_not_defined);
        }
        // Success carries no reason.
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }

    /**
     * Name, display name, unit and priority become editable with the flag. Sequence number, sync
     * state, deleted and both dates always take no input and no focus, though their enabled state
     * still follows the flag.
     */
    private void refreshUiAvailability(boolean editable) {
        //Редактирование номера
        etSequenceNumber.setEnabled(editable);
        etSequenceNumber.setInputType(InputType.TYPE_NULL);
        etSequenceNumber.setFocusable(false);
        etSequenceNumber.setClickable(false);
        //Редактирование наименования
        etName.setEnabled(editable);
        // Plain text with suggestions turned off; TYPE_NULL blocks keyboard input when not
        // editable.
        etName.setInputType(editable ?  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etName.setFocusable(editable);
        etName.setClickable(editable);
        //Редактирование наименования для печати
        etDisplayName.setEnabled(editable);
        etDisplayName.setInputType(editable ?  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_NULL);
        etDisplayName.setFocusable(editable);
        etDisplayName.setClickable(editable);
        //Редактирование единицы
        etProductUnit.setEnabled(editable);
        etProductUnit.setEnabled(editable);
        // The unit field gets no input type because a unit is chosen through the click listener,
        // not typed.
        etProductUnit.setFocusable(editable);
        etProductUnit.setClickable(editable);
        //Редактирование состояния синхронизации
        etSyncState.setEnabled(editable);
        etSyncState.setInputType(InputType.TYPE_NULL);
        etSyncState.setFocusable(false);
        etSyncState.setClickable(false);
        //Редактирование признака удаления
        etDeleted.setEnabled(editable);
        etDeleted.setInputType(InputType.TYPE_NULL);
        etDeleted.setFocusable(false);
        etDeleted.setClickable(false);
        //Редактирование даты создания
        etCreatedAt.setEnabled(editable);
        etCreatedAt.setInputType(InputType.TYPE_NULL);
        etCreatedAt.setFocusable(false);
        etCreatedAt.setClickable(false);
        //Изменение даты изменения
        etUpdatedAt.setEnabled(editable);
        etUpdatedAt.setInputType(InputType.TYPE_NULL);
        etUpdatedAt.setFocusable(false);
        etUpdatedAt.setClickable(false);
        //Редактирование приоритета
        etPriority.setEnabled(editable);
        // Numeric keyboard with a decimal point, so "1.5" can be typed; no signed flag is set, so
        // no minus sign is offered.
        etPriority.setInputType(editable ?  InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_NULL);
        etPriority.setFocusable(editable);
        etPriority.setClickable(editable);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> bundle) {
        // Only the unit-selection request is handled; other codes are ignored.
        switch (requestCode) {
            case (ACTIVITY_REQUEST_SELECT_PRODUCT_UNIT): {
                // A cancelled selection leaves the current unit unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    if (bundle.containsKey("object")) {
                        // The cast assumes the picker returns an OrmProductUnit under "object".
                        OrmProductUnit productUnit = (OrmProductUnit) bundle.get("object");
                        // The unit is set on the shared model, the same object the activity
                        // validates and saves.
                        getPackageSet().setUnit(productUnit);
                    }
                }
            } break;
        }
    }
}
