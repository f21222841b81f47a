/*
 * Shows contact-information records as a one-column list, filtered by an optional partner and
 * contact type read from the parent, with free-text search over search_view. onCreate wires
 * everything into one adapter: the view factory, the click observer, and the select, search and
 * sort statements. The getMode, getPartner and getContactType getters are read again at query,
 * click or create time rather than once. A tap returns the record to the host activity in
 * "selection" mode and otherwise opens it in ContactInformationActivity. A create action appears
 * only when the DAO allows it, and the list reloads after a successful sync GetCommand or an OK
 * result from the editor.
 */
package com.elderen.tradeagent.contactinformations.contactinformationlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ContactInformationDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.factories.TableViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.contactinformations.contactinformation.ContactInformationActivity;

import java.sql.SQLException;
import java.util.UUID;

public class ContactInformationListFragment extends OrmGridFragment<OrmContactInformation> {

    /**
     * Request code for the create action's startActivityForResult, matched again in
     * onFragmentResult to decide whether to reload.
     */
    private static final int ACTIVITY_REQUEST_CREATE = 0;

    // region Parameters

    private String getMode() {

        // Defaults to "standart" when the parent supplies no mode; any value other than
        // "selection" makes a tap open the editor instead of returning a result.
        return getParentValue("mode", "standart");

    }

    /**
     * A null partner drops the owner_id condition from the query and leaves a newly created
     * element without an owner.
     */
    private OrmPartner getPartner() {

        return getParentValue("partner");

    }

    private OrmContactType getContactType() {

        // Like the partner, a null type means no type filter and no preset type on new elements.
        return getParentValue("contactType");

    }

    // endregion

    // region Specify

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(
                getActivity(),
                OrmContactInformation.class
        );

        // The table has exactly one column, and its cell text is the item's own toString().
        adapter.setViewFactory(new TableViewFactory<OrmContactInformation>() {
            @Override
            public String getColumnValue(Context context, OrmContactInformation item, int index) {
                return item.toString();
            }

            @Override
            protected void formatColumn(Context context, TextView textView, OrmContactInformation item, int index) {

                super.formatColumn(context, textView, item, index);

                // Caps each cell at four lines so long contact values don't stretch a row.
                textView.setMaxLines(4);

            }

            @Override
            public int getColumnCount() {
                return 1;
            }
        });

        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmContactInformation>() {

            @Override
            public void onClick(OrmContactInformation object, View view, int position) {

                // The mode is read on every tap, so the parent's current value decides between
                // returning a result and opening the editor.
                if (getMode().equals("selection")) {

                    Intent intent = new Intent();

                    Bundle args = new Bundle();

                    // The record goes under the key "object", the same key the create action uses
                    // when it hands a new element to the editor.
                    BundleHelper.put(null, args, "object", object);

                    intent.putExtras(args);

                    // In selection mode the tapped record becomes the host activity's OK result,
                    // and that activity then closes.
                    getOrmActivity().setResult(Activity.RESULT_OK, intent);

                    getOrmActivity().finish();

                } else {

                    Bundle args = new Bundle();

                    BundleHelper.put(null, args, "object", object);

                    Intent intent = new Intent(getActivity(), ContactInformationActivity.class);

                    intent.putExtras(args);

                    startActivity(intent);

                }

            }

            @Override
            public void onLongClick(OrmContactInformation object, View view, int position) {

            }

        });

        // Builds the WHERE from partner and contact type. With both null, query.where() is never
        // called and the query passes through unchanged. With partner P and type T, the result is
        // owner_id = P.id AND type = T.
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmContactInformation, UUID>>() {
            @Override
            public QueryBuilder<OrmContactInformation, UUID> select(QueryBuilder<OrmContactInformation, UUID> query) throws Exception {

                OrmPartner partner = getPartner();

                Where<?, ?> where = null;

                if (partner != null) {

                    where = query.where();

                    // Adds an AND only when WhereClauses reports a clause already on the stack, so
                    // a condition placed earlier on this Where is joined rather than left
                    // unconnected.
                    if (WhereClauses.getClauseStackLevel(where) > 0) {

                        where.and();

                    }

                    where.eq("owner_id", partner.getId());

                }

                OrmContactType contactType = getContactType();

                if (contactType != null) {

                    // Reuses the Where the partner branch started, so the type condition can be
                    // ANDed onto the owner condition instead of starting a second clause.
                    if (where == null) {

                        where = query.where();

                    }

                    if (WhereClauses.getClauseStackLevel(where) > 0) {

                        where.and();

                    }

                    where.eq("type", contactType);

                }

                return query;

            }
        });

        adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmContactInformation>() {
            @Override
            public QueryBuilder<OrmContactInformation, UUID> search(QueryBuilder<OrmContactInformation, UUID> query) throws Exception {

                String text;

                // Searching is skipped when there are no conditions or the text is null or empty,
                // and the query is returned as is.
                if (conditions != null && (text = conditions.text()) != null && !text.isEmpty()) {

                    Where<?, ?> where = WhereClauses.where(query, false);

                    // Spaces in the text become wildcards. For example, "john smith" becomes LIKE
                    // '%john%smith%', which matches both words in that order with anything between
                    // them. SelectArg binds the pattern as a query parameter.
                    if (WhereClauses.getClauseStackLevel(where) > 0) {

                        where.and();

                    }

                    where.like("search_view", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));

                    // Orders matches ascending by search_view, but only while a search is active.
                    query.orderBy("search_view", true);

                }

                return query;

            }
        });

        // Declares one sort column titled by field_view, but sort() returns the query untouched.
        adapter.setSortingStatement(new OrmSortStatement<QueryBuilder<OrmContactInformation, UUID>>() {

            @Override
            public String getColumnName(int index) {

                return getString(R.string.field_view);

            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public QueryBuilder<OrmContactInformation, UUID> sort(QueryBuilder<OrmContactInformation, UUID> query) throws Exception {

                return query;

            }
        });

        // Sorting is switched off, so the pass-through sort statement is not used.
        adapter.getSortingStatement().setEnabled(false);

        setAdapter(adapter);

        // Empty-state card: a 100dp contacts icon, with a title and subtitle built from this
        // fragment's own title.
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {

                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_contacts)
                        .color(this.getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {

                return getString(R.string.format_empty_title , ContactInformationListFragment.this.getTitle());

            }

            @Override
            public String getSubtitle() {
                // The subtitle reuses the fragment title in lower case inside the description
                // format.
                return getString(R.string.format_msg_empty_description, ContactInformationListFragment.this.getTitle().toLowerCase());
            }
        });

        // If the DAO lookup throws, canCreate stays false and the create action is never added.
        boolean canCreate = false;

        try {

            canCreate = ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class)).canCreate();

        } catch (SQLException e) {

            e.printStackTrace();

        }

        if (canCreate) {

            addAction(new OrmAction() {
                @Override
                public String getTitle() {

                    return getString(R.string.msg_create_element);

                }

                @Override
                public void onActionClicked() {

                    try {

                        // The new element comes from the DAO and takes owner and type from the
                        // current parent values, either of which may be null.
                        OrmContactInformation object = ((ContactInformationDao) ProjectHelper.instance().getDao(OrmContactInformation.class)).newElement();

                        object.setOwner(getPartner());

                        object.setType(getContactType());

                        Bundle args = new Bundle();

                        BundleHelper.put(null, args, "object", object);

                        Intent intent = new Intent(getContext(), ContactInformationActivity.class);

                        intent.putExtras(args);

                        // Started for a result so that an OK from the editor reloads the list
                        // through onFragmentResult.
                        startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);

                    } catch (SQLException e) {

                        e.printStackTrace();

                    }

                }
            });

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both layouts are inflated without attaching, and the card grid is then placed inside the
        // table layout's content_container.
        View view = inflater.inflate(R.layout.fragment_table, container, false);

        View content = inflater.inflate(R.layout.fragment_card_grid, container, false);

        // The grid's enabled state follows the fragment's isEnabled().
        content.setEnabled(isEnabled());

        ViewGroup viewGroup = view.findViewById(R.id.content_container);

        viewGroup.addView(content);

        return view;

    }

    @Override
    public String getTitle() {

        // Read from the platform context rather than the fragment's activity. The empty-state
        // title and subtitle also use this value.
        return ElderenPlatform.instance().getContext().getString(R.string.register_contact_information_plural);

    }

    @Override
    public void onServiceCallback(int serviceCode, Intent intent, int resultCode, Bundle data) {

        // Reloads only for a successful sync whose intent SyncService recognises as a GetCommand;
        // other commands and failures are ignored.
        if (resultCode == BaseCommand.RESULT_SUCCESS
                && SyncService.instance().check(intent, GetCommand.class)) {

            getAdapter()
                    .reload()
                    .subscribe(new DisposableReloadObserver());

        }

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> results) {

        switch (requestCode) {

            case ACTIVITY_REQUEST_CREATE:
                // A cancelled or failed editor leaves the list as it is.
                if (resultCode == Activity.RESULT_OK) {

                    getAdapter()
                            .reload()
                            .subscribe(new DisposableReloadObserver());

                }
                break;

        }

    }

    // endregion

}
