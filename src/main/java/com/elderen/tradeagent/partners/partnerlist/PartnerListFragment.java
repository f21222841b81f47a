/*
 * Shows the partner catalog as a grid fed by an ORM query adapter. It lists only records not
 * flagged deleted, shows group rows and applies catalog search. onCreate sets up the adapter, tap
 * handling and an empty-state view, then calls the parent's onCreate, and onCreateView places the
 * parent's content inside the fragment_list layout. Tapping an element either returns it to the
 * calling activity, when the parent's "mode" value is "selection", or opens PartnerActivity for
 * it. A successful GetCommand reported by the sync service makes the list call invalidate.
 */
package com.elderen.tradeagent.partners.partnerlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.partners.partner.PartnerActivity;
import com.elderen.tradeagent.partners.shared.viewfactories.PartnerViewFactory;

import java.util.UUID;

public class PartnerListFragment extends OrmGridFragment<OrmPartner>
{
    /**
     * Falls back to "standart" when the parent supplies no "mode"; only the exact value
     * "selection" switches taps to returning a result.
     */
    private String getMode() {
        return getParentValue("mode", "standart");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //noinspection unchecked
        OrmQueryRecyclerAdapter<OrmPartner> adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmPartner.class);
        // The view factory draws the partner rows, and the observer registered on it below
        // receives their tap and long-tap events.
        adapter.setViewFactory(new PartnerViewFactory());
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmPartner>()
        {
            @Override
            public void onClick(OrmPartner model, View view, int position)
            {
                // Only rows of element type ELEMENT react to a plain tap; rows of any other
                // element type do nothing in this handler.
                if (model.getElementType() == OrmCatalog.ElementType.ELEMENT)
                {
                    Bundle bundle = new Bundle();
                    // The partner goes into the bundle under the key "object", the same key the
                    // contact dialog's getPartner reads back.
                    BundleHelper.put(null, bundle, "object", model);
                    if (getMode().equals("selection")) {
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        // In selection mode the chosen partner is sent back with RESULT_OK and the
                        // host activity closes, so control returns to whichever activity asked for
                        // a partner.
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), PartnerActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            // A long tap skips both the element-type check and the mode check, so it opens the
            // partner card even in selection mode.
            @Override
            public void onLongClick(OrmPartner model, View view, int position)
            {
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", model);
                Intent intent = new Intent(getActivity(), PartnerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmPartner, UUID>>()
        {
            @Override
            public QueryBuilder<OrmPartner, UUID> select(QueryBuilder<OrmPartner, UUID> builder) throws Exception
            {
                // Narrows the adapter's query to rows whose deleted column is false; the same
                // builder is modified and handed back.
                builder.where().eq("deleted", false);
                return builder;
            }
        });
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());
        setShowGroups(true);
        setAdapter(adapter);
        // The empty-state view is built from this fragment's title, with an icon in the current
        // color.
        setEmptyAdapter(new DefaultEmptyAdapter()
        {
            @Override
            public Drawable getIcon()
            {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_account_multiple).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle()
            {
                return PartnerListFragment.this.getString(R.string.format_empty_title, PartnerListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle()
            {
                // The lowercased fragment title is inserted into the message that asks the user to
                // run a sync.
                return PartnerListFragment.this.getString(R.string.msg_perform_sync_empty, PartnerListFragment.this.getTitle().toLowerCase());
            }
        });
        // The parent's onCreate runs last, so by then the adapter, the groups flag and the empty
        // adapter are already set.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // The parent's view is nested inside content_container; when the parent returns null the
        // container simply stays empty.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        if(content != null) {
            ((ViewGroup)view.findViewById(R.id.content_container)).addView(content);
        }
        return view;
    }

    @Override
    public String getTitle()
    {
        // Reads the string through the platform context, not through the fragment, so the call
        // doesn't need the fragment to be attached.
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_partner_list);
    }

    @Override
    public void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle data)
    {
        // Failed results and results from any command other than GetCommand leave the list
        // untouched.
        if (resultCode == BaseCommand.RESULT_SUCCESS)
            if (SyncService.instance().check(intent, GetCommand.class))
                invalidate();
    }
}
