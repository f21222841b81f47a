/*
 * Shows one partner's fields as a read-only form inside a parent screen that holds the partner
 * under "object". onCreateView inflates the layout. onViewCreated then finds the seven fields,
 * binds each one to a model property through OrmModelObservable, and turns off typing and focus on
 * all of them. When the parent holds no partner, the fields are found but never bound, and the
 * read-only loop is not reached either.
 */
package com.elderen.tradeagent.partners.partner;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.tradeagent.R;

/**
 * The partner card's first tab. Partners come from the server, so the fields are shown
 * read-only.
 */
public class PartnerDetailFragment extends OrmFragment {

    /**
     * Returns null when the parent holds no "object" value, and onViewCreated then stops before
     * binding anything.
     */
    public OrmPartner getPartner() {
        // The same "object" value PartnerActivity reads.
        return getParentValue("object");
    }

    /**
     * These are assigned in onViewCreated. Each one shows a single partner property: the contract
     * as a model object and every other field as a string.
     */
    private OrmEditTextView<String> etSequenceNumber;
    private OrmEditTextView<String> etName;
    private OrmEditTextView<String> etDisplayName;
    private OrmEditTextView<String> etItn;
    private OrmEditTextView<String> etIec;
    private OrmEditTextView<OrmPartnerContract> etContract;
    private OrmEditTextView<String> etNote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_partner_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etSequenceNumber = view.findViewById(R.id.et_sequence_number);
        etName = view.findViewById(R.id.et_name);
        etDisplayName = view.findViewById(R.id.et_display_name);
        etItn = view.findViewById(R.id.et_itn);
        etIec = view.findViewById(R.id.et_iec);
        etContract = view.findViewById(R.id.et_contract);
        etNote = view.findViewById(R.id.et_note);

        // Binding needs the model, so a missing partner also skips the loop below that makes the
        // fields read-only.
        final OrmPartner model = getPartner();
        if (model == null) {
            return;
        }

        //Код
        etSequenceNumber.register(new OrmModelObservable<>(model, "sequence_number"), null, new OrmStringFormatter());
        //Наименование
        etName.register(new OrmModelObservable<>(model, "name"), null, new OrmStringFormatter());
        //Наименование для печати
        etDisplayName.register(new OrmModelObservable<>(model, "display_name"), null, new OrmStringFormatter());
        //ИНН
        etItn.register(new OrmModelObservable<>(model, "itn"), null, new OrmStringFormatter());
        //КПП
        etIec.register(new OrmModelObservable<>(model, "iec"), null, new OrmStringFormatter());
        //Договор
        etContract.register(new OrmModelObservable<>(model, "contract"), null, null);
        //Комментарий
        etNote.register(new OrmModelObservable<>(model, "note"), null, new OrmStringFormatter());

        // The array has to list every bound field, so a field added to the form stays typeable
        // until it is added here too. TYPE_NULL brings up no keyboard, and a field that is not
        // focusable cannot take the cursor.
        for (OrmEditTextView<?> editText : new OrmEditTextView<?>[] { etSequenceNumber, etName, etDisplayName, etItn, etIec, etContract, etNote }) {
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
        }
    }

    @Override
    public String getTitle() {
        // The title comes from the platform's context rather than from the fragment's own
        // activity.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_partner);
    }
}
