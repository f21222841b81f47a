/*
 * Shows and edits one contact-information entry of a partner, picked by its index in the partner's
 * contact item list. The index arrives through the arguments built by newInstance and is kept
 * across recreation in saved state. The partner itself comes from the parent's "object" value.
 * onViewCreated binds the owner field, the type and kind spinners and the text field to that
 * entry, and sets a toolbar menu whose call, email or map action follows the entry's type.
 * Changing the type clears the text, reloads the kinds when needed, rebuilds the menu and toggles
 * the phone mask; onDestroyView releases the spinner adapters.
 */
package com.elderen.tradeagent.partners.shared.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmBaseAdapter;
import com.elderen.android.sdk.shared.adapters.OrmListSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmNothingSelectedSpinnerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.DefaultSpinnerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.views.controls.OrmEditTextView;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.android.sdk.shared.views.controls.OrmModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmPolymorphicModelObservable;
import com.elderen.android.sdk.shared.views.controls.OrmSpinnerView;
import com.elderen.android.sdk.shared.views.formatters.OrmStringFormatter;
import com.elderen.android.sdk.shared.views.watchers.MaskTextWatcher;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.partners.partner.PartnerActivity;

import io.reactivex.observers.DisposableCompletableObserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PartnerContactDialogFragment extends OrmDialogFragment
{
    /**
     * The index is stored in the arguments bundle rather than in a constructor, so it is still
     * there when the system recreates the fragment through its no-argument constructor.
     */
    public static PartnerContactDialogFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(EXTRAS_POSITION, position);

        PartnerContactDialogFragment dialogFragment = new PartnerContactDialogFragment();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    private static final String EXTRAS_POSITION = "extras.position";

    /**
     * Index into getPartner().getContactItemList(); it stays 0 when no argument was given, and a
     * negative value makes onViewCreated skip all binding.
     */
    private int position;

    // Визуальные контроллы
    private OrmEditTextView<OrmPartner> etPartner;
    private OrmSpinnerView<OrmContactType> spContactType;
    private OrmSpinnerView<OrmContactKind> spContactKind;
    private OrmEditTextView<String> etContactView;

    /**
     * The partner comes from the parent's "object" value, not from the arguments; onViewCreated
     * and inflateOptionMenu call methods on the result directly.
     */
    private OrmPartner getPartner() {
        return getParentValue("object");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Получаем сохраненные ранее значения
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(EXTRAS_POSITION)) {
            position = arguments.getInt(EXTRAS_POSITION);
        }

        // Получаем значения, если произошел пересоздание фрагмента
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRAS_POSITION)) {
            position = savedInstanceState.getInt(EXTRAS_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRAS_POSITION, position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_partner_contact_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        etPartner = view.findViewById(R.id.et_partner);
        spContactType = view.findViewById(R.id.sp_contact_type);
        spContactKind = view.findViewById(R.id.sp_contact_kind);
        etContactView = view.findViewById(R.id.et_contact_view);

        final OrmActivity ormActivity = getOrmActivity();
        // Keeps the soft keyboard hidden when the dialog opens.
        ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try
        {

            // This return leaves the whole method, so no control is bound and the requestFocus
            // call at the end is skipped as well.
            if (position < 0) return;

            OrmPartner partner = getPartner();

            // Every binding below works on this one entry object; the type-change handler and the
            // menu builder both read its current type.
            final OrmContactInformation contactInformation = partner.getContactItemList().get(position);
            // A single watcher instance is used throughout, so later code can remove it and add it
            // again without attaching duplicates.
            final MaskTextWatcher maskTextWatcher = new MaskTextWatcher("+# ### ### ## ##");

            final Toolbar tbToolbar = view.findViewById(R.id.toolbar);
            tbToolbar.setTitle(R.string.register_contact_information);
            tbToolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
            tbToolbar.setNavigationOnClickListener(v -> getDialog().dismiss());

            // The click listener is attached only when the menu was built, which requires the
            // entry looked up again by position to be non-null.
            if (inflateOptionMenu(tbToolbar) != null) {
                tbToolbar.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();

                    // ACTION_DIAL opens the dialer with the number filled in and doesn't place the
                    // call; without a value, a toast explains that no phone is set.
                    if (id == R.id.action_call) {
                        if (contactInformation.getView() != null) {
                            Intent intent;
                            try {
                                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactInformation.getView()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                                Toast.makeText(getActivity(), R.string.msg_not_found_activity, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(getActivity(), R.string.msg_phone_not_defined, Toast.LENGTH_LONG).show();

                        // The item counts as handled even when only a toast was shown.
                        return true;
                    }
                    if (id == R.id.action_email) {
                        if (contactInformation.getView() != null) {
                            Intent intent;
                            try {
                                // The value becomes the mailto address, and the chooser lets the
                                // user pick a mail app.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactInformation.getView(), null));
                                intent = Intent.createChooser(emailIntent, getString(R.string.action_email));
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                                Toast.makeText(getActivity(), R.string.msg_not_found_activity, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(getActivity(), R.string.msg_email_not_defined, Toast.LENGTH_LONG).show();

                        return true;
                    }
                    if (id == R.id.action_location) {

                        if (contactInformation.getView() != null)
                        {
                            Intent intent;
                            try
                            {
                                // The address is URL-encoded into a geo query, so "Main St 1"
                                // becomes "geo:0,0?q=Main%20St%201" for a maps app to search.
                                String uri = "geo:0,0?q=" + Uri.encode(contactInformation.getView());
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                                Toast.makeText(getActivity(), R.string.msg_not_found_activity, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(getActivity(), R.string.msg_address_not_defined, Toast.LENGTH_LONG).show();

                        return true;
                    }
                    if (id == android.R.id.home)
                    {
                        dismiss();

                        return true;
                    }
                    return false;
                });
            }


            //noinspection unchecked
            etPartner.register(new OrmPolymorphicModelObservable<>(contactInformation, "owner_type", "owner_id"), null, null);
            // The owner field is bound to the entry's polymorphic owner_type and owner_id columns;
            // tapping it opens the owner's card, and the lambda rethrows a database error as an
            // unchecked exception because it can't throw SQLException.
            etPartner.setOnClickListener(v ->
            {
                ormActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                OrmPartner owner;
                try {
                    //noinspection unchecked
                    owner = (OrmPartner)contactInformation.getOwner();
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
                // With no owner there is nothing to open, so the tap is ignored.
                if (owner == null)
                    return;

                Bundle bundle = new Bundle();
                BundleHelper.put(getActivity(), bundle, "object", owner);

                Intent intent = new Intent(getContext(), PartnerActivity.class);
                intent.putExtras(bundle);

                startActivity(intent);
            });

            final OrmListSpinnerAdapter<OrmContactType> contactTypeAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmContactType.class);
            // Ignores the list passed in and offers exactly these six types in this order; other
            // OrmContactType values can't be picked here.
            contactTypeAdapter.setSelectStatement(new OrmSelectStatement<List<OrmContactType>>()
            {
                @Override
                public List<OrmContactType> select(List<OrmContactType> list) throws Exception
                {
                    List<OrmContactType> contactTypes = new ArrayList<>();
                    contactTypes.add(OrmContactType.Phone);
                    contactTypes.add(OrmContactType.Address);
                    contactTypes.add(OrmContactType.Email);
                    contactTypes.add(OrmContactType.FullName);
                    contactTypes.add(OrmContactType.Web);
                    contactTypes.add(OrmContactType.Other);
                    return contactTypes;
                }
            });
            contactTypeAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());

            //noinspection unchecked
            contactTypeAdapter.reload().subscribe(new DisposableCompletableObserver()
            {
                // The adapter is attached and the binding registered only once the reload
                // completes; if it fails, onError does nothing and the spinner stays without an
                // adapter.
                @Override
                public void onComplete()
                {
                    // The nothing-selected wrapper lets the spinner show an empty choice, so an
                    // entry with no type can be displayed.
                    spContactType.setAdapter(new OrmNothingSelectedSpinnerAdapter(contactTypeAdapter, getActivity(), OrmContactType.class));
                    spContactType.register(new OrmModelObservable<>(contactInformation, "type"), new OrmKeyValueObserver<OrmContactInformation, OrmContactType>()
                    {
                        @Override
                        public String getKey()
                        {
                            return "type";
                        }

                        @Override
                        public void onChange(OrmContactInformation model, String key, OrmContactType oldValue, OrmContactType newValue)
                        {
                            // A new type clears the old value, since for example a phone number
                            // doesn't fit an email entry.
                            contactInformation.setView("");
                            OrmContactType contactType = spContactType.getValue();
                            OrmContactKind contactKind = spContactKind.getValue();
                            // The kinds are reloaded when no kind is selected or the selected kind
                            // belongs to another type; the kind query reads the new type from the
                            // entry.
                            if (contactKind == null || !contactKind.getType().equals(contactType))
                                //noinspection unchecked
                                spContactKind.refresh().subscribe(new DisposableReloadObserver());

                            // Rebuilding the menu swaps the call, email or map action to match the
                            // new type.
                            inflateOptionMenu(tbToolbar);

                            if (contactType != null && contactType.equals(OrmContactType.Phone)) {
                                // Removing the watcher before adding it keeps at most one mask
                                // watcher on the field when Phone is chosen again.
                                etContactView.removeTextChangedListener(maskTextWatcher);
                                etContactView.addTextChangedListener(maskTextWatcher);

                            }
                            else
                                etContactView.removeTextChangedListener(maskTextWatcher);
                        }
                    }, null);
                }

                @Override
                public void onError(Throwable e)
                {
                }
            });

            final OrmListSpinnerAdapter<OrmContactKind> contactKindAdapter = new OrmListSpinnerAdapter<>(getActivity(), OrmContactKind.class);
            contactKindAdapter.setSelectStatement(new OrmSelectStatement<List<OrmContactKind>>()
            {
                @Override
                public List<OrmContactKind> select(List<OrmContactKind> list) throws Exception
                {
                    // Without a type no kind applies, so the spinner gets an empty list.
                    OrmContactType contactType = contactInformation.getType();
                    if (contactType == null)
                        return new ArrayList<>();

                    Dao<OrmContactKind, UUID> contactKindDao = ProjectHelper.instance().getDao(OrmContactKind.class);
                    QueryBuilder<OrmContactKind, UUID> contactKindQueryBuilder = contactKindDao.queryBuilder();
                    // Kinds are sorted by search_name ascending and filtered to the entry's
                    // current type.
                    contactKindQueryBuilder.orderBy("search_name", true).query();
                    contactKindQueryBuilder.where().eq("type", contactType);

                    List<OrmContactKind> contactKinds = contactKindQueryBuilder.query();
                    // A null query result is turned into an empty list so the adapter always gets
                    // a list.
                    return contactKinds == null ? new ArrayList<>() : contactKinds;
                }
            });
            contactKindAdapter.setViewFactory(new DefaultSpinnerViewFactory<>());
            //noinspection unchecked
            contactKindAdapter.reload().subscribe(new DisposableCompletableObserver()
            {
                @Override
                public void onComplete()
                {
                    // Same pattern as the type spinner: bind the kind only after its list has
                    // loaded.
                    spContactKind.setAdapter(new OrmNothingSelectedSpinnerAdapter(contactKindAdapter, getActivity(), OrmContactKind.class));
                    spContactKind.register(new OrmModelObservable<>(contactInformation, "kind"), null, null);
                }

                @Override
                public void onError(Throwable e)
                {
                }
            });

            // The text field is bound to the entry's "view" value, with a string formatter.
            etContactView.register(new OrmModelObservable<>(contactInformation, "view"), null, new OrmStringFormatter());
            PartnerDao partnerDao = ProjectHelper.instance().getDao(OrmPartner.class);
            // Editing stays allowed when there is no partner; otherwise the partner DAO decides.
            boolean canEdit = true;
            if (getPartner() != null)
                canEdit = partnerDao.canEdit(getPartner());
            etPartner.setEnabled(canEdit);
            spContactKind.setEnabled(canEdit);
            spContactType.setEnabled(canEdit);
            // The text field is locked by taking away its focusability rather than by disabling it
            // like the other controls.
            etContactView.setFocusable(canEdit);
            etContactView.setFocusableInTouchMode(canEdit);
            // The phone mask is attached at start only for editable Phone entries; later type
            // changes attach or remove it in the type handler.
            if (canEdit && OrmContactType.Phone.equals(contactInformation.getType()))
                etContactView.addTextChangedListener(maskTextWatcher);
        }
        catch (SQLException e)
        {
            // A database error here is only printed, so the controls bound before it keep working
            // and the rest stay unbound.
            e.printStackTrace();
        }

        view.requestFocus();
    }

    /**
     * Clears the toolbar menu and inflates it again so repeated calls don't stack items, then
     * keeps call for Phone, email for Email and map for Address; any other or missing type leaves
     * none of the three.
     */
    private Menu inflateOptionMenu(Toolbar toolbar) {

        final OrmContactInformation contactInformation = getPartner().getContactItemList().get(position);

        if (contactInformation == null)
            return null;

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.partner_contact_detail);

        Menu menu = toolbar.getMenu();

        if (contactInformation.getType() != null && contactInformation.getType().equals(OrmContactType.Phone))
        {
            menu.removeItem(R.id.action_email);
            menu.removeItem(R.id.action_location);
            return menu;
        }

        if (contactInformation.getType() != null && contactInformation.getType().equals(OrmContactType.Email))
        {
            menu.removeItem(R.id.action_call);
            menu.removeItem(R.id.action_location);
            return menu;
        }
        if (contactInformation.getType() != null && contactInformation.getType().equals(OrmContactType.Address))
        {
            menu.removeItem(R.id.action_call);
            menu.removeItem(R.id.action_email);
            return menu;
        }

        menu.removeItem(R.id.action_call);
        menu.removeItem(R.id.action_email);
        menu.removeItem(R.id.action_location);

        return menu;
    }

    @Override
    public void onDestroyView()
    {
        // Each adapter is released only if it was set; it stays unset when its reload failed or
        // binding was skipped.
        if (spContactType.getAdapter() != null)
            ((OrmBaseAdapter)spContactType.getAdapter()).release();
        if (spContactKind.getAdapter() != null)
            ((OrmBaseAdapter)spContactKind.getAdapter()).release();

        super.onDestroyView();
    }
}
