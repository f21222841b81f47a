/*
 * Lists undeleted catalog groups of the model class so the user can pick one as a parent, then
 * returns the choice to the caller. onCreate builds a query adapter filtered to groups and adds a
 * confirm action that finishes the host activity with the current parent under "object". When the
 * DAO allows creation, it also adds an action that opens a detail screen for a new group placed
 * under the current parent. Long-pressing a row opens that group's details, and the list reloads
 * after a successful create or a successful sync get command. onCreateView wraps the grid's own
 * view in a list layout.
 */
package com.elderen.android.natiwator.sdk.shared.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmCatalogQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.CatalogViewFactory;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;

import java.sql.SQLException;
import java.util.UUID;

public class CatalogGroupSelectionListFragment<T extends OrmCatalog> extends OrmGridFragment<T> {
    //<editor-fold desc="Parameters">
    private static final int ACTIVITY_REQUEST_CREATE = 0;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public CatalogGroupSelectionListFragment() {
        // Android recreates fragments through a public no-argument constructor, so this one has to
        // exist next to the class-taking one.
        super();
    }

    public CatalogGroupSelectionListFragment(Class<T> modelClass) {
        super(modelClass);
    }
    //</editor-fold>

    //<editor-fold desc="Lifecycle">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter queries the model class held by the base grid fragment.
        final OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(getActivity(), getModelClass());

        final CatalogViewFactory<T> viewFactory = new CatalogViewFactory<>();
        adapter.setViewFactory(viewFactory);
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<T>() {
            // The tap handler is empty, so only a long press acts on a row here.
            @Override
            public void onClick(T object, View view, int index) {
            }

            @Override
            public void onLongClick(T object, View view, int index) {
                // The pressed group is passed under "object", the key that
                // CatalogGroupDetailFragment reads its model from.
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", object);
                Intent intent = new Intent(getActivity(), CatalogGroupDetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<T, UUID>>() {
            @Override
            public QueryBuilder<T, UUID> select(QueryBuilder<T, UUID> builder) throws Exception {
                // Rows must have deleted equal to false AND element_type equal to GROUP, so
                // deleted groups and non-group elements never appear.
                builder.where()
                        .eq("deleted", false)
                        .and()
                        .eq("element_type", OrmCatalog.ElementType.GROUP);
                return builder;
            }
        });
        // Text search is added on top of the group filter.
        adapter.setSearchingStatement(new OrmCatalogQuerySearchStatement<>());

        setShowGroups(true);
        setAdapter(adapter);
        setEmptyAdapter(new DefaultEmptyAdapter() {
            @Override
            public Drawable getIcon() {
                // The empty-state icon is a folder drawn at 100dp in the colour from getColor().
                return new IconicsDrawable(ElderenPlatform.instance().getContext()).icon(CommunityMaterial.Icon.cmd_folder).color(getColor()).sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The qualified this is needed because the anonymous adapter declares its own
                // getTitle, and this call wants the fragment's title.
                return getString(R.string.format_empty_title, CatalogGroupSelectionListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                // The title is lowercased before going into the description, e.g. "Select group"
                // becomes "select group".
                return getString(R.string.format_msg_empty_description, CatalogGroupSelectionListFragment.this.getTitle().toLowerCase());
            }
        });

        // This stays false if the DAO lookup throws, so the create action is then left out.
        boolean canAddNew = false;
        try {
            final CatalogDao dao = ProjectHelper.instance().getDao(getModelClass());
            canAddNew = dao.canCreate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        addAction(new OrmAction() {
            @Override
            public String getTitle() {
                return getString(R.string.msg_selecting_group);
            }

            @Override
            public Drawable getIcon() {
                return ContextCompat.getDrawable(getOrmActivity(), R.drawable.ic_action_done);
            }

            @Override
            public void onActionClicked() {
                // The result holds the group currently open in the list under "object", the key
                // CatalogGroupDetailFragment.onFragmentResult looks for.
                Bundle result = new Bundle();
                BundleHelper.put(null, result, "object", getCurrentParent());
                Intent intent = new Intent();
                intent.putExtras(result);
                getOrmActivity().setResult(Activity.RESULT_OK, intent);
                getOrmActivity().finish();
            }
        });

        if (canAddNew) {
            addAction(new OrmAction() {
                @Override
                public String getTitle() {
                    return getString(R.string.msg_create_group);
                }

                @Override
                public Drawable getIcon() {
                    return ContextCompat.getDrawable(getOrmActivity(), R.drawable.ic_action_content_add_white);
                }

                @Override
                public void onActionClicked() {
                    try {
                        final CatalogDao dao = ProjectHelper.instance().getDao(getModelClass());
                        // The new group's parent is set to the level currently shown, so it is
                        // created inside the group being browsed.
                        OrmCatalog element = dao.newGroup();
                        element.setParent(getCurrentParent());
                        Bundle bundle = new Bundle();
                        BundleHelper.put(null, bundle, "object", element);
                        Intent detailIntent = new Intent(getContext(), CatalogGroupDetailActivity.class);
                        detailIntent.putExtras(bundle);
                        // Starting for a result lets onFragmentResult reload the list once the
                        // detail screen returns RESULT_OK.
                        startActivityForResult(detailIntent, ACTIVITY_REQUEST_CREATE);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Layout">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer list layout is inflated, and the base grid's view is placed inside its
        // content_container; if the base returns null, the bare layout is returned.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        if (fragmentView != null) {
            ViewGroup contentContainer = view.findViewById(R.id.content_container);
            contentContainer.addView(fragmentView);
        }
        return view;
    }
    //</editor-fold>

    @Override
    public String getTitle() {
        return ElderenPlatform.instance().getContext().getString(R.string.msg_select_group);
    }

    @Override
    public void onServiceCallback(int command, Intent intent, int result, Bundle extras) {
        // The list reloads only when the result is 0 and the intent belongs to a GetCommand; any
        // other command or result is ignored.
        if (result == 0 && SyncService.instance().check(intent, GetCommand.class)) {
            getAdapter()
                    .reload()
                    .subscribe(new DisposableReloadObserver());
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, OrmMap<String, Object> extras) {
        if (requestCode == ACTIVITY_REQUEST_CREATE) {
            if (resultCode == Activity.RESULT_OK) {
                // After a group is created and saved, the reloaded query shows it, and the
                // DisposableReloadObserver receives the outcome.
                getAdapter()
                        .reload()
                        .subscribe(new DisposableReloadObserver());
            }
        }
    }
}
