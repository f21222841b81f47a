/*
 * Shows the contact information entries of the partner stored under "object" as a three-column
 * table and lets the user open, add and delete them. The adapter's select statement returns the
 * partner's own contact list, so every reload re-reads that list. Observers registered in onResume
 * reload the adapter when the list or one of its entries changes. Add and delete actions are
 * installed only when the partner DAO reports the partner as editable. Adding creates an entry,
 * appends it and opens PartnerContactDialogFragment at its index. validate rejects the list if any
 * entry lacks an owner, kind, type or non-empty view.
 */
package com.elderen.tradeagent.partners.partner;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.ObservableList;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmListSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.views.controls.OrmKeyValueObserver;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.partners.shared.fragments.PartnerContactDialogFragment;
import com.elderen.tradeagent.shared.adapters.DeleteActionAdapter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class PartnerContactListFragment extends OrmGridFragment<OrmContactInformation> {

    /**
     * Reads the partner by the "object" key, the same key PartnerActivity stores its partner
     * under.
     */
    public OrmPartner getPartner() {
        return getParentValue("object");
    }

    /**
     * Fires when a field of an observed entry changes; the whole adapter is reloaded rather than
     * one row, so the table shows the new type, kind or view.
     */
    private OrmKeyValueObserver<OrmContactInformation, Object> itemObserver = new OrmKeyValueObserver<OrmContactInformation, Object>() {
        @Override
        public void onChange(OrmContactInformation item, String key, Object oldValue, Object newValue) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    };

    /**
     * Reacts to changes in the list's structure. Inserted entries get itemObserver so their later
     * field edits also reload the table. Removed entries lose it, so they stop triggering reloads.
     */
    private ObservableList.ListObserver<OrmContactInformation> listObserver = new ObservableList.ListObserver<OrmContactInformation>() {
        @Override
        public void onChange(Collection<ObservableList.Change<OrmContactInformation>> changes) {
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
        @Override
        public void onInsert(Collection<ObservableList.Change<OrmContactInformation>> changes) {
            for(ObservableList.Change<OrmContactInformation> change : changes) {
                registerObserver(change.value, itemObserver);
            }
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
        @Override
        public void onRemove(Collection<ObservableList.Change<OrmContactInformation>> changes) {
            for(ObservableList.Change<OrmContactInformation> change : changes) {
                unregisterObserver(change.value, itemObserver);
                // One removal notice is sent per removed entry before the single full reload. For
                // example, removing the entries at indexes 1 and 3 sends two notices, then one
                // reload.
                getAdapter().notifyItemRemoved(change.index);
            }
            getAdapter().reload().subscribe(new DisposableReloadObserver());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrmListRecyclerAdapter<OrmContactInformation> adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmContactInformation.class);
        // Columns are type, kind and view in that order, each falling back to
        // R.string.unavailable; the column names in the sort statement below follow the same
        // order.
        adapter.setViewFactory(new TableViewFactory<OrmContactInformation>() {
            @Override
            public int getColumnCount() {
                return 3;
            }
            @Override
            public String getColumnValue(Context context, OrmContactInformation item, int column) {
                String value = null;
                switch(column) {
                    case 0:
                        value = StringHelper.toString(item.getType(), R.string.unavailable);
                        break;
                    case 1:
                        value = StringHelper.toString(item.getKind(), R.string.unavailable);
                        break;
                    case 2:
                        value = StringHelper.toString(item.getView(), R.string.unavailable);
                        break;
                }
                return value;
            }
        });
        // The row position is passed to the dialog. It lines up with the partner's list because
        // select returns that list and sort returns it unchanged.
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmContactInformation>() {
            @Override
            public void onClick(OrmContactInformation item, View view, int position) {
                PartnerContactDialogFragment fragment = PartnerContactDialogFragment.newInstance(position);
                showDialog(fragment);
            }
        });
        // The list the adapter passes in is ignored; the partner's contact list is returned
        // instead, so table rows follow that list directly.
        adapter.setSelectStatement(new OrmSelectStatement<List<OrmContactInformation>>() {
            @Override
            public List<OrmContactInformation> select(List<OrmContactInformation> original) throws Exception {
                return getPartner().getContactItemList();
            }
        });
        // Only column headers come from this statement: sort returns its input unchanged, and the
        // statement is disabled right after it is set.
        adapter.setSortingStatement(new OrmListSortStatement<OrmContactInformation>() {
            @Override
            public int getColumnCount() {
                return 3;
            }
            @Override
            public String getColumnName(int column) {
                String name = null;
                switch (column) {
                    case 0:
                        name = getString(R.string.enum_contact_type);
                        break;
                    case 1:
                        name = getString(R.string.catalog_contact_kind);
                        break;
                    case 2:
                        name = getString(R.string.field_view);
                        break;
                }
                return name;
            }
            @Override
            public List<OrmContactInformation> sort(List<OrmContactInformation> original) throws Exception {
                return original;
            }
        });
        adapter.getSortingStatement().setEnabled(false);
        setAdapter(adapter);
        // The empty state shows a 100dp clipboard icon, a title built from the plural contact
        // label, and an empty subtitle.
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_clipboard_text)
                        .color(getColor())
                        .sizeDp(100);
            }
            @Override
            public String getTitle() {
                return getString(R.string.format_empty_title, getString(R.string.register_contact_information_plural));
            }
            @Override
            public String getSubtitle() {
                return "";
            }
        });

        // Проверки прав на обновление партнера
        try {
            // If the DAO lookup or the edit check throws SQLException, the trace is printed and
            // neither the delete nor the add action is installed, so the list stays read-only.
            PartnerDao partnerDao = ProjectHelper.instance().getDao(OrmPartner.class);
            if (partnerDao.canEdit(getPartner())) {
                // Delete removes the selected entries from the partner's list;
                // listObserver.onRemove then drops their item observers and reloads the table.
                setActionModeAdapter(new DeleteActionAdapter(() -> getPartner().getContactItemList().removeAll(getSelectedItems())));
                addAction(new OrmAction() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.action_add);
                    }
                    @Override
                    public void onActionClicked() {
                        // The new entry gets the partner as owner and an id from the DAO before it
                        // is appended. Appending fires onInsert, which observes the entry and
                        // reloads. indexOf then gives the dialog the entry's position.
                        OrmContactInformation item = new OrmContactInformation();
                        item.setOwner(getPartner());
                        getDao().assignId(item);
                        getPartner().getContactItemList().add(item);
                        PartnerContactDialogFragment fragment = PartnerContactDialogFragment.newInstance(getPartner().getContactItemList().indexOf(item));
                        showDialog(fragment);
                    }
                });
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card grid layout is inflated separately and placed inside the table layout's
        // content_container; its enabled state follows isEnabled().
        View fragmentView = inflater.inflate(R.layout.fragment_table, container, false);
        View view = inflater.inflate(R.layout.fragment_card_grid, container, false);
        view.setEnabled(isEnabled());
        ((ViewGroup)fragmentView.findViewById(R.id.content_container)).addView(view);
        return fragmentView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // itemObserver is registered here on the list itself, while onInsert registers it on
        // individual new entries.
        registerObserver(getPartner().getContactItemList(), itemObserver);
        registerObserver(getPartner().getContactItemList(), listObserver);
    }
    @Override
    public OrmValueValidator.ValidationResult validate() {
        // The loop stops at the first incomplete entry, and an empty list passes. For example, a
        // single entry whose view is "" fails with msg_not_all_filled.
        for (OrmContactInformation item : getPartner().getContactItemList()) {
            if (item.getOwnerType() == null ||
                    item.getOwnerId() == null ||
                    item.getKind() == null ||
                    item.getType() == null ||
                    item.getView() == null || item.getView().isEmpty()) {
                return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_not_all_filled);
            }
        }
        return OrmValueValidator.ValidationResult.newInstance(true, null);
    }
    @Override
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle resultData) {
        // Only a successful GetCommand reported by SyncService triggers a reload; other commands
        // and failed results leave the table as it is.
        if (SyncService.instance().check(intent, GetCommand.class)) {
            if (resultCode == BaseCommand.RESULT_SUCCESS) {
                getAdapter().reload().subscribe(new DisposableReloadObserver());
            }
        }
    }
}
