/*
 * Shows a list of ORM models in child page fragments, with an optional sortable header, a results
 * footer, floating action buttons, search and, for catalog-style models, navigation into groups. A
 * caller sets it up with setAdapter, addAction and the other setters before the view is created.
 * onViewCreated then builds or restores the root OrmPageFragment and gives it either baseAdapter
 * or a derived query adapter whose select statement adds parent or element filters. Clicking a
 * group pushes a new page onto the child back stack, and onBackPressed pops it.
 * toggleListSelectionMode replaces the whole stack with a new root, and currentPage always tracks
 * the page being shown. onResume and onPause add and remove the sync and data observers that
 * refresh visible rows and footer totals.
 */
package com.elderen.android.sdk.shared.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager.BackStackEntry;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.WhereClauses;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmCatalog.ElementType;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.SyncServiceCallbackListener;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRawQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.action.ActionModeAdapter;
import com.elderen.android.sdk.shared.adapters.result.OrmResultStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.adapters.sort.OrmSortStatement;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper.DeviceType;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.ReflectionUtils;
import com.elderen.android.sdk.shared.views.superrecyclerview.SuperRecyclerView;
import com.elderen.android.sdk.shared.views.superrecyclerview.swipe.SwipeDismissRecyclerViewTouchListener;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Generic over the listed model type T. It implements SyncServiceCallbackListener so that onResume
 * can add it to SyncService and onPause can remove it.
 */
public class OrmGridFragment<T extends OrmModel>
        extends OrmFragment
        implements SyncServiceCallbackListener {
    /**
     * The body is empty, so callbacks from SyncService, which onResume subscribes this fragment
     * to, are received and ignored.
     */
    @Override
    public void onServiceCallback(
            int requestCode,
            Intent intent,
            int resultCode,
            Bundle data) {
    }
    
    /**
     * Used as both the fragment tag and the back stack entry name of the root page, so
     * toggleListSelectionMode can pop up to and including it by name.
     */
    private static final String ROOT_BACK_STACK_FRAGMENT_TAG = "root_fragment";
    
    /**
     * Describes what a page shows when its list is empty: background colour, icon, title, subtitle
     * and text colour. onViewCreated, pushParent, toggleListSelectionMode and onBackPressed assign
     * it to each page's emptyAdapter field.
     */
    public interface EmptyAdapter {
        public int getBackground();
        
        public Drawable getIcon();
        
        public String getTitle();
        
        public String getSubtitle();
        
        public int getColor();
    }
    
    /**
     * Fills in the two colour methods from resources, a transparent background and the secondary
     * text colour, and leaves icon, title and subtitle to subclasses.
     */
    public static abstract class DefaultEmptyAdapter
            implements EmptyAdapter {
        public int getBackground() {
            return ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.transparent);
        }
        
        public int getColor() {
            return ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.secondary_text);
        }
    }
    
    /**
     * Swipe-to-dismiss hook in terms of models rather than positions. dismissCallbacks looks up
     * each row's object in the current page adapter before calling it.
     */
    public interface onSwipeToDismiss<K extends OrmModel> {
        boolean canDismiss(K object, int position);
        
        void onDismiss(List<K> selectedObjects, int[] selectedPositions);
    }
    
    public OrmGridFragment() {
        super();
    }
    
    /**
     * Stores the class in both the field and the value store under "modelClass". getModelClass can
     * then rebuild it from the class name on an instance whose field is still null.
     */
    public OrmGridFragment(Class<T> modelClass) {
        this();
        
        setModelClass(modelClass);
    }
    
    /**
     * Required
     */
    
    private Class<T> modelClass;
    
    /**
     * Resolves the class in three steps: the cached field, then the class name stored under
     * "modelClass" loaded with Class.forName, then the generic argument found by ReflectionUtils
     * on this instance. A load failure is printed and falls through to the next step. A non-null
     * result is cached. If every step yields null, the lookup runs again on the next call.
     */
    public Class<T> getModelClass() {
        if (modelClass == null) {
            // This local shadows the field, so the field is written only once, at the end, after
            // all fallbacks have been tried.
            Class<T> modelClass = null;
            
            String className = getValue("modelClass");
            
            if (className != null
                    && !className.isEmpty()) {
                try {
                    modelClass = (Class<T>) Class.forName(className);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            
            if (modelClass == null) {
                modelClass = ReflectionUtils.getGenericClass(this);
            }
            
            this.modelClass = modelClass;
        }
        
        return modelClass;
    }
    
    /**
     * Passing null clears both the field and the stored name. getModelClass will then fall back to
     * the generic argument.
     */
    private void setModelClass(Class<T> modelClass) {
        this.modelClass = modelClass;
        
        if (modelClass != null) {
            setValue("modelClass", modelClass.getName());
        } else {
            setValue("modelClass", null);
        }
    }
    
    /**
     * Filled lazily by getDao and cached for the fragment's lifetime.
     */
    private ModelDao<T> dao;
    
    public ClientHelper getClientHelper() {
        return ProjectHelper.instance();
    }
    
    /**
     * The page currently shown in the R.id.body child container. pushParent,
     * toggleListSelectionMode and onBackPressed replace it. onViewCreated sets it to a new or
     * restored page. Selection methods, dismiss callbacks and hierarchy queries all read it at
     * call time.
     */
    private OrmPageFragment<T> currentPage;
    
    public OrmPageFragment<T> getCurrentPage() {
        return currentPage;
    }
    
    /**
     * OPTIONAL
     */
    
    private boolean showGroups;
    
    public boolean isShowGroups() {
        return showGroups;
    }
    
    public void setShowGroups(boolean showGroups) {
        this.showGroups = showGroups;
    }
    
    /**
     * True only when showGroups is set and the adapter and model agree. Either baseAdapter is an
     * OrmQueryRecyclerAdapter and the model class is an OrmCatalog, or baseAdapter is an
     * OrmRawQueryRecyclerAdapter and the model class is an OrmRawResult. For example, showGroups
     * true with a query adapter over a class that is not an OrmCatalog gives false, and the list
     * stays flat with no selection-mode menu item.
     */
    private boolean canShowGroups() {
        boolean valid = false;
        boolean valid_table = ((baseAdapter instanceof OrmQueryRecyclerAdapter) && OrmCatalog.class.isAssignableFrom(getModelClass()));
        boolean valid_raw = ((baseAdapter instanceof OrmRawQueryRecyclerAdapter) && OrmRawResult.class.isAssignableFrom(getModelClass()));
        
        valid = (showGroups && (valid_table || valid_raw));
        
        return valid;
    }
    
    /**
     * PLAIN lists only rows whose element_type is ELEMENT, ordered by name. HIERARCHY lists one
     * level under the current parent, with the root being a null parent_id, ordered by
     * element_type descending and then by name.
     */
    private final static int SELECTION_MODE_PLAIN = 0;
    private final static int SELECTION_MODE_HIERARCHY = 1;
    
    /**
     * Menu item ids. MENU_ITEM_SELECTION_MODE also serves as that item's order value in
     * onCreateOptionsMenu.
     */
    private final static int MENU_ITEM_SELECTION_MODE = 100;
    private final static int MENU_ITEM_SEARCH = 101;
    
    /**
     * Starts as HIERARCHY. onCreate overwrites it from preferences, and toggleListSelectionMode
     * flips and saves it. The select statements built in onViewCreated and onBackPressed read it
     * each time a query runs.
     */
    protected int selectionMode = SELECTION_MODE_HIERARCHY;
    
    /**
     * Assigned only in onCreateOptionsMenu when canShowGroups is true. toggleListSelectionMode
     * changes its icon.
     */
    protected MenuItem selectionModeItem;
    
    /**
     * Reads positions from the current page's adapter, so currentPage must already exist.
     */
    public int[] getSelectedItemsPositions() {
        return currentPage.getAdapter().getSelectedItems();
    }
    
    /**
     * Returns null, not an empty list, before any page exists.
     */
    public List<T> getSelectedItems() {
        if (currentPage != null) {
            return currentPage.getSelectedItems();
        }
        
        return null;
    }
    
    public void clearSelections() {
        if (currentPage != null) {
            currentPage.clearSelections();
        }
    }
    
    public void clearSelection(int position) {
        if (currentPage != null) {
            currentPage.clearSelection(position);
        }
    }
    
    public void selectAll() {
        if (currentPage != null) {
            currentPage.selectAll();
        }
    }
    
    public void toggleSelection(int position) {
        if (currentPage != null) {
            currentPage.toggleSelection(position);
        }
    }
    
    /**
     * Creates the DAO through the client helper on first use. If the model class is null or getDao
     * throws SQLException (which is printed), the field stays null and the next call tries again.
     * The unchecked cast lets callers receive a ModelDao subtype without casting themselves.
     */
    public <D extends ModelDao<T>> D getDao() {
        if (dao == null) {
            Class<T> modelClass = getModelClass();
            
            if (modelClass != null) {
                try {
                    dao = getClientHelper().getDao(modelClass);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return (D) dao;
    }
    
    /**
     * Handed on to every page this fragment creates or restores.
     */
    private ActionModeAdapter actionModeAdapter;
    
    public ActionModeAdapter getActionModeAdapter() {
        return this.actionModeAdapter;
    }
    
    public void setActionModeAdapter(ActionModeAdapter actionModeAdapter) {
        this.actionModeAdapter = actionModeAdapter;
    }
    
    /**
     * CONDITIONAL
     */
    
    private LinearLayout header;
    private LinearLayout footer;
    
    /**
     * The adapter supplied through setAdapter. In flat mode pages use it directly. In grouped mode
     * it is the template: its select statement runs first, and its view factory is copied and its
     * other statements are passed to each derived adapter.
     */
    private OrmRecyclerAdapter<T, ?> baseAdapter;
    private EmptyAdapter emptyAdapter;
    /**
     * When set, every page gets dismissCallbacks as its dismiss listener.
     */
    private onSwipeToDismiss<T> onSwipeToDismiss;
    
    /**
     * fabSingle is used when exactly one action exists, fabMultiple when there are two or more.
     */
    private FloatingActionButton fabSingle;
    private FloatingActionMenu fabMultiple;
    
    /**
     * Created on the first onResume that finds an adapter and reused afterwards. It is registered
     * with SyncJob in onResume and unregistered in onPause.
     */
    private SyncJob.SyncJobObserver<T> syncJobObserver = null;
    
    public Completable reload() {
        return reload(true);
    }
    
    /**
     * Delegates to the current page adapter, or to baseAdapter before a page exists. With no
     * adapter at all it returns an already completed Completable on the same schedulers, so
     * callers can chain doOnComplete and subscribe the same way.
     */
    public Completable reload(boolean force) {
        OrmRecyclerAdapter<T, ?> oldAdapter = getAdapter();
        
        if (oldAdapter != null) {
            return oldAdapter.reload(force);
        } else {
            return Completable
                    .complete()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
    }
    
    /**
     * Rebuilds the header from baseAdapter's sorting statement: one bold, single-line, centred
     * label per column, with an arrow on the active column when sorting is enabled. With no
     * statement or zero columns the header is hidden. header and baseAdapter must be set; onResume
     * checks baseAdapter first, and invalidate checks for an adapter.
     */
    private void rebuildSortings() {
        OrmSortStatement<?> sortStatement = baseAdapter.getSortingStatement();
        
        if (sortStatement != null
                && sortStatement.getColumnCount() > 0) {
            header.setVisibility(View.VISIBLE);
            header.removeAllViews();
            
            // The conditions read sortIndex and sortAscending when a query runs. A label click
            // only needs to change those fields and reload.
            sortStatement.setConditions(new OrmSortStatement.SortingConditions() {
                @Override
                public int index() {
                    return sortIndex;
                }
                
                @Override
                public boolean ascending() {
                    return sortAscending;
                }
            });
            
            // Zero width with weight 1 gives every column the same share of the header. With four
            // columns each label gets a quarter.
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f);
            
            final List<TextView> textControls = new ArrayList<>(sortStatement.getColumnCount());
            
            for (int i = 0; i < sortStatement.getColumnCount(); i++) {
                TextView textView = new TextView(getActivity());
                
                // Id and tag both hold the column index. The click handler recovers the clicked
                // column from the tag.
                textView.setId(i);
                textView.setTag(i);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                
                String text = "";
                
                if (sortStatement.getEnabled()
                        && i == sortIndex) {
                    // Ascending gets an up-pointing triangle and descending a down-pointing one,
                    // followed by a space before the column name.
                    text = sortAscending ? "\u25b2 " : "\u25bc ";
                }
                
                text += sortStatement.getColumnName(i);
                
                textView.setText(text);
                
                if (sortStatement.getEnabled()) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int index = (int) view.getTag();
                            
                            // Clicking the active column flips its direction, and clicking another
                            // column starts it ascending. For example, with column 2 ascending,
                            // clicking 2 makes it descending, and then clicking 0 selects column 0
                            // ascending.
                            sortAscending = sortIndex == index ? !sortAscending : true;
                            sortIndex = index;
                            
                            // Relabels every column, so the arrow moves off the previously active
                            // one.
                            for (int i = 0; i < textControls.size(); i++) {
                                String text = i == sortIndex ? sortAscending ? "\u25b2 " : "\u25bc " : "";
                                
                                text += sortStatement.getColumnName(i);
                                
                                textControls.get(i).setText(text);
                            }
                            
                            // The reload runs on baseAdapter, and DisposableReloadObserver
                            // consumes its completion.
                            baseAdapter
                                    .reload()
                                    .subscribe(new DisposableReloadObserver());
                        }
                    });
                }
                
                header.addView(textView, textViewParams);
                textControls.add(textView);
            }
        } else {
            header.setVisibility(View.GONE);
        }
    }
    
    /**
     * Fills the footer from baseAdapter's result statement, one label per result. Labels are found
     * again by their integer tag, so repeated calls from adapterDataObserver only replace text
     * rather than adding views. With no statement the footer is hidden.
     */
    private void rebuildResults() {
        OrmResultStatement<?> resultStatement = baseAdapter.getResultStatement();
        
        if (resultStatement != null) {
            footer.setVisibility(View.VISIBLE);
            footer.removeAllViews();
            
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f);
            
            LinearLayout.LayoutParams innerViewLayoutParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            
            try {
                for (int i = 0; i < resultStatement.getResultCount(); i++)
                {
                    // An existing label with this index is reused. Alignment and styling are
                    // applied only when a label is first created.
                    TextView textView = footer.findViewWithTag(i);
                    
                    if (textView == null) {
                        textView = new TextView(getActivity());
                        
                        textView.setLayoutParams(innerViewLayoutParam);
                        
                        textView.setId(i);
                        textView.setTag(i);
                        
                        // round(count / 2) - 1 is the index where centred or end alignment starts.
                        // Count 5 gives round(2.5) - 1 = 2, count 4 gives 1, count 3 gives 1,
                        // count 2 gives 0, and count 1 gives round(0.5) - 1 = 0.
                        final int aligmentPosition = Math.round(resultStatement.getResultCount() / 2.0f) - 1;
                        
                        // Leading results align to the start, the middle one centers, the rest align to the end
                        if (i >= aligmentPosition
                                && resultStatement.getResultCount() != 1
                                && (i != 0 || resultStatement.getResultCount() != 2))
                        {
                            // Traced: count 5 gives START, START, CENTER, END, END. Count 4 gives
                            // START, CENTER, END, END. Count 3 gives START, END, END, because
                            // count 3 is excluded from centring. Count 2 gives START, END. Count 1
                            // gives START.
                            if (i == aligmentPosition && resultStatement.getResultCount() != 3)
                            {
                                textView.setGravity(Gravity.CENTER);
                            } else
                            {
                                textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                            }
                        } else
                        {
                            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        }
                        
                        textView.setTextColor(Color.BLACK);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textView.setSingleLine(true);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                        
                        footer.addView(textView, textViewLayoutParams);
                    }
                    
                    // Text is refreshed on every call, whether the label is new or reused.
                    textView.setText(resultStatement.getResult(i));
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        } else {
            footer.setVisibility(View.GONE);
        }
    }
    
    /**
     * INITIALIZER
     */
    
    private boolean enabled = true;
    
    /**
     * Before onViewCreated has made a page this returns baseAdapter. After that it returns
     * whichever adapter the current page holds, which may be a derived grouped adapter.
     */
    public OrmRecyclerAdapter<T, ?> getAdapter() {
        if (currentPage == null) {
            return baseAdapter;
        } else {
            return currentPage.getAdapter();
        }
    }
    
    /**
     * Must be called before onViewCreated, because that method reads baseAdapter's view factory
     * whenever the page has no adapter yet.
     */
    public void setAdapter(OrmRecyclerAdapter<T, ?> adapter) {
        this.baseAdapter = adapter;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public EmptyAdapter getEmptyAdapter() {
        return emptyAdapter;
    }
    
    public void setEmptyAdapter(EmptyAdapter emptyAdapter) {
        this.emptyAdapter = emptyAdapter;
    }
    
    public onSwipeToDismiss<T> getOnSwipeToDismiss() {
        return this.onSwipeToDismiss;
    }
    
    public void setOnSwipeToDismiss(onSwipeToDismiss<T> onSwipeToDismiss) {
        this.onSwipeToDismiss = onSwipeToDismiss;
    }
    
    /**
     * METHODS
     */
    
    private boolean sortAscending = true;
    /**
     * Index of the active sort column, starting at 0. It is only changed by header label clicks.
     */
    private int sortIndex;
    
    /**
     * Kept in the value store under "toolbarTitle". getTitle returns it, and it becomes the root
     * page's "title" argument.
     */
    public String getToolbarTitle() {
        return getValue("toolbarTitle");
    }
    
    public void setToolbarTitle(String title) {
        setValue("toolbarTitle", title);
    }
    
    /**
     * Kept under "searchQuery". The searching statement's condition calls this getter on every
     * reload, and a null value means no query.
     */
    public String getSearchQuery() {
        return getValue("searchQuery");
    }
    
    public void setSearchQuery(String searchQuery) {
        setValue("searchQuery", searchQuery);
    }
    
    /**
     * Null at the root page, or when no page exists. On a page pushed by pushParent it is the
     * group object stored as "parent".
     */
    public T getCurrentParent() {
        T parent = null;
        
        if (currentPage != null) {
            parent = (T) currentPage.getValue("parent");
        }
        
        return parent;
    }
    
    /**
     * The stored mode is keyed as "grid:" plus the activity's canonical class name plus
     * ":selectionMode", so every grid in the same activity class shares it. With no preferences
     * available the mode falls back to PLAIN instead of the HIERARCHY default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences preferences = getClientHelper().getPreferences();
        
        if (preferences != null) {
            selectionMode = preferences.getInt(
                    "grid:" + getActivity().getClass().getCanonicalName() + ":selectionMode",
                    SELECTION_MODE_HIERARCHY);
        } else {
            selectionMode = SELECTION_MODE_PLAIN;
        }
    }
    
    @Override
    @Nullable
    public View onCreateView(
            @NonNull
                    LayoutInflater inflater,
            @Nullable
                    ViewGroup container,
            @Nullable
                    Bundle savedInstanceState) {
        // Inflates fragment_grid without attaching it. onViewCreated later looks up the header,
        // footer, body container and both FABs in it.
        View view = inflater.inflate(
                R.layout.fragment_grid,
                container,
                false);
        
        view.setEnabled(enabled);
        
        return view;
    }
    
    /**
     * On first creation it makes and commits the root page. On restore it takes the page on top of
     * the child back stack. Then it gives that page any listeners it lacks, gives it an adapter if
     * it has none, and finally binds the header, footer and FAB views.
     */
    @Override
    public void onViewCreated(
            @NonNull
                    View view,
            @Nullable
                    Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if (savedInstanceState == null) {
            // setRetainInstance keeps the page object, with its adapter and listeners, across
            // activity re-creation. That is why the later checks only fill in what is missing.
            currentPage = new OrmPageFragment<>();
            currentPage.setRetainInstance(true);
            
            Bundle arguments = new Bundle();
            
            // The root page is titled with getTitle, which is the stored toolbar title.
            BundleHelper.put(null, arguments, "title", getTitle());
            
            currentPage.setArguments(arguments);
            
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.body, currentPage, ROOT_BACK_STACK_FRAGMENT_TAG)
                    .addToBackStack(ROOT_BACK_STACK_FRAGMENT_TAG)
                    .commit();
        } else {
            FragmentManager fragmentManager = getChildFragmentManager();
            
            // Every transaction in this class uses the same string for the fragment tag and the
            // back stack name, so the top entry's name finds the page currently shown.
            currentPage = (OrmPageFragment<T>) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
        }
        
        // Fills in only missing pieces, so a retained page keeps what it already has.
        if (currentPage.emptyAdapter == null
                && emptyAdapter != null) {
            currentPage.emptyAdapter = emptyAdapter;
        }
        
        if (currentPage.onDismissListener == null
                && this.onSwipeToDismiss != null) {
            currentPage.setOnDismissListener(dismissCallbacks);
        }
        
        if (currentPage.actionModeAdapter == null
                && actionModeAdapter != null) {
            currentPage.setActionModeAdapter(actionModeAdapter);
        }
        
        if (currentPage.getAdapter() == null) {
            // The bottom margin follows whether any action has been added by this point. A margin
            // that is already enabled is left on.
            if (!baseAdapter.getViewFactory().isBottomMarginEnabled()) {
                baseAdapter.getViewFactory().setBottomMarginEnabled(!actionList.isEmpty());
            }
            
            // The grouped adapter queries baseAdapter's data class with a copy of its view
            // factory. Its select statement first applies baseAdapter's select and then adds the
            // filter for the current mode.
            if (canShowGroups()) {
                OrmRecyclerAdapter newAdapter = new OrmQueryRecyclerAdapter<>(getActivity(), baseAdapter.getDataClass());
                newAdapter.setViewFactory((RecyclerViewFactory) baseAdapter.getViewFactory().copy());
                
                newAdapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<T, UUID>>() {
                    @Override
                    public QueryBuilder<T, UUID> select(QueryBuilder<T, UUID> builder) throws Exception {
                        ((OrmQueryRecyclerAdapter) baseAdapter).getSelectStatement().select(builder);
                        
                        // selectionMode, and the parent read below, are read when the query runs,
                        // so the same statement follows later mode changes.
                        if (selectionMode == SELECTION_MODE_HIERARCHY) {
                            builder.orderBy("element_type", false).orderBy("search_name", true);
                            // If clauses from baseAdapter's select are still pending, and() joins
                            // the new condition to them.
                            Where<T, UUID> where = WhereClauses.where(builder, false);
                            
                            if (WhereClauses.getClauseStackLevel(where) > 0) {
                                where.and();
                            }
                            
                            // The parent comes from whichever page is current when the query runs.
                            // A null parent restricts the list to root rows with a null parent_id.
                            T parent = (T) currentPage.getValue("parent");
                            
                            if (parent != null) {
                                where
                                        .not()
                                        .isNull("parent_id")
                                        .and()
                                        .eq("parent_id", parent.getId());
                            } else {
                                where
                                        .isNull("parent_id");
                            }
                        } else if (selectionMode == SELECTION_MODE_PLAIN) {
                            // Plain mode flattens the tree. Groups are dropped by keeping only
                            // ELEMENT rows, and results are ordered by name alone.
                            builder.orderBy("search_name", true);
                            Where<T, UUID> where = WhereClauses.where(builder, false);
                            
                            if (WhereClauses.getClauseStackLevel(where) > 0) {
                                where.and();
                            }
                            
                            where.eq("element_type", ElementType.ELEMENT);
                        }
                        
                        return builder;
                    }
                });
                
                // The derived adapter gets baseAdapter's sorting, searching, refresh and
                // pagination statements, so header sorting and search apply to it as well.
                newAdapter.setSortingStatement(baseAdapter.getSortingStatement());
                newAdapter.setSearchingStatement(baseAdapter.getSearchingStatement());
                newAdapter.setRefreshStatement(baseAdapter.getRefreshStatement());
                newAdapter.setPaginationStatement(baseAdapter.getPaginationStatement());
                currentPage.setAdapter(newAdapter);
            } else {
                currentPage.setAdapter(baseAdapter);
            }
            
            // Routes row clicks through viewFactoryObserver, which opens groups in grouped mode.
            currentPage.getAdapter().getViewFactory().registerObserver(viewFactoryObserver);
            
            if (baseAdapter != null
                    && baseAdapter.getSearchingStatement() != null
                    || canShowGroups()) {
                // The search condition reads getSearchQuery() on every reload, so the stored query
                // is what filters, not a copy taken here. A grouped list may have no search.
                if (baseAdapter.getSearchingStatement() != null) {
                    baseAdapter.getSearchingStatement().setConditions(this::getSearchQuery);
                }
                
                // Enables the options menu, which is needed for the search view and the
                // selection-mode item to be created.
                setHasOptionsMenu(true);
            }
        }
        
        header = view.findViewById(R.id.header);
        footer = view.findViewById(R.id.footer);
        fabSingle = view.findViewById(R.id.fab_single);
        fabMultiple = view.findViewById(R.id.fab_multiple);
        
        // One action shows fabSingle with that action's icon. Two or more fill fabMultiple with
        // mini buttons. With none, both buttons are hidden. Starting visibility follows
        // isMenuVisible, and actions added after this point get no button.
        if (actionList.size() == 1) {
            OrmAction action = actionList.get(0);
            
            Drawable icon = action.getIcon();
            
            if (icon != null) {
                fabSingle.setImageDrawable(icon);
            }
            
            fabSingle.setVisibility(isMenuVisible() ? View.VISIBLE : View.GONE);
            
            fabSingle.setOnClickListener(v -> {
                action.onActionClicked();
            });
        } else if (actionList.size() > 1) {
            fabMultiple.setVisibility(isMenuVisible() ? View.VISIBLE : View.GONE);
            
            for (int i = 0; i < actionList.size(); i++) {
                OrmAction action = actionList.get(i);
                
                // Each mini button is inflated from view_mini_fab with no parent and then added to
                // the menu. Clicking it runs the action and closes the menu with animation.
                FloatingActionButton action_button = (FloatingActionButton) getOrmActivity().getLayoutInflater().inflate(R.layout.view_mini_fab, null);
                
                Drawable action_icon = action.getIcon();
                
                if (action_icon != null) {
                    action_button.setImageDrawable(action_icon);
                }
                
                action_button.setButtonSize(FloatingActionButton.SIZE_MINI);
                action_button.setLabelText(action.getTitle());
                action_button.setOnClickListener(v -> {
                    action.onActionClicked();
                    
                    fabMultiple.close(true);
                });
                
                fabMultiple.addMenuButton(action_button);
            }
        } else {
            fabSingle.setVisibility(View.GONE);
            fabMultiple.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows or hides the FAB matching the action count, posted rather than run inline. With no
     * actions nothing changes.
     */
    @Override
    public void onVisibilityChange(boolean visible) {
        super.onVisibilityChange(visible);
        
        post(() -> {
            if (visible) {
                if (actionList.size() == 1) {
                    fabSingle.show(true);
                } else if (actionList.size() > 1) {
                    fabMultiple.showMenu(true);
                }
            } else {
                if (actionList.size() == 1) {
                    fabSingle.hide(true);
                } else if (actionList.size() > 1) {
                    fabMultiple.hideMenu(true);
                }
            }
        });
    }
    
    /**
     * Subscribes to SyncService and to data changes of the current adapter so footer results
     * follow the data. It creates and registers the sync job observer, then rebuilds the header
     * and footer. onPause undoes each registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        SyncService.instance().addListener(this);
        
        if (getAdapter() != null) {
            getAdapter().registerAdapterDataObserver(adapterDataObserver);
            
            if (syncJobObserver == null) {
                // For each sync job event on an object of the model class, it refreshes only a row
                // that is currently on screen. findViewHolderForItemId returns null unless the
                // adapter uses stable ids and the row is attached, and in that case nothing is
                // reloaded.
                syncJobObserver = new SyncJob.SyncJobObserver<T>(getModelClass()) {
                    @Override
                    public void onStart(T object) {
                        OrmRecyclerAdapter<T, ?> adapter = getAdapter();
                        
                        if (adapter != null &&
                                adapter.getViewFactory() != null) {
                            RecyclerView recyclerView = getCurrentPage().getPageView().getRecyclerView();
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(adapter.getItemId(object));
                            T existingObject = object;
                            
                            if (viewHolder != null) {
                                // Once the data is reloaded, the object is passed as the change
                                // payload, so the row is rebound with it.
                                reload(false)
                                        .doOnComplete(() -> adapter.notifyItemChanged(viewHolder.getBindingAdapterPosition(), existingObject))
                                        .subscribe(new DisposableReloadObserver());
                            }
                        }
                    }
                    
                    // Same on-screen row refresh as onStart, run when the job for the object
                    // finishes.
                    @Override
                    public void onFinish(T object) {
                        OrmRecyclerAdapter<T, ?> adapter = getAdapter();
                        
                        if (adapter != null &&
                                adapter.getViewFactory() != null) {
                            RecyclerView recyclerView = getCurrentPage().getPageView().getRecyclerView();
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(adapter.getItemId(object));
                            T existingObject = object;
                            
                            if (viewHolder != null) {
                                reload(false)
                                        .doOnComplete(() -> adapter.notifyItemChanged(viewHolder.getBindingAdapterPosition(), existingObject))
                                        .subscribe(new DisposableReloadObserver());
                            }
                        }
                    }
                    
                    // Refreshes the row as onStart does, then reports the failure. If a
                    // coordinator layout and a view exist it shows a long Snackbar with a details
                    // action; otherwise it shows a short Toast.
                    @Override
                    public void onError(T object, Exception error) {
                        OrmRecyclerAdapter<T, ?> adapter = getAdapter();
                        
                        if (adapter != null &&
                                adapter.getViewFactory() != null) {
                            RecyclerView recyclerView = getCurrentPage().getPageView().getRecyclerView();
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(adapter.getItemId(object));
                            T existingObject = object;
                            
                            if (viewHolder != null) {
                                reload(false)
                                        .doOnComplete(() -> adapter.notifyItemChanged(viewHolder.getBindingAdapterPosition(), existingObject))
                                        .subscribe(new DisposableReloadObserver());
                            }
                        }
                        
                        if (getCoordinatorLayout() != null
                                && getView() != null) {
                            Snackbar snackbar = Snackbar.make(getView(), R.string.msg_send_objects_failed, Snackbar.LENGTH_LONG);
                            
                            snackbar.setActionTextColor(getResources().getColor(R.color.icons));
                            
                            View snackbarView = snackbar.getView();
                            // Recolours the Snackbar message text, found by the Material library's
                            // snackbar_text id. If the view is absent, the default colour stays.
                            TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
                            
                            if (textView != null) {
                                textView.setTextColor(getResources().getColor(R.color.snackbar_text_color));
                            }
                            
                            snackbar.setAction(R.string.action_details, v -> {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getOrmActivity(), R.style.DialogStyle);
                                
                                dialogBuilder.setTitle(R.string.error);
                                // The dialog message embeds StaticHelper.localizeThrowable of the
                                // captured error in the format_error_while_sending_data string.
                                dialogBuilder.setMessage(getString(R.string.format_error_while_sending_data, StaticHelper.localizeThrowable(error)));
                                
                                dialogBuilder.setNeutralButton(R.string.action_ok, null);
                                
                                dialogBuilder.show();
                            });
                            
                            snackbar.show();
                        } else {
                            Toast.makeText(getOrmActivity(), R.string.msg_send_objects_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
            }
            
            SyncJob.registerObserver(syncJobObserver);
        }
        
        if (baseAdapter != null) {
            rebuildSortings();
            rebuildResults();
        }
    }
    
    /**
     * Removes the listener and observers added in onResume. The adapter observer is removed from
     * whatever getAdapter returns now.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        SyncService.instance().removeListener(this);
        
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
            
            SyncJob.unregisterObserver(syncJobObserver);
        }
    }
    
    /**
     * The title is the stored toolbar title, so setToolbarTitle must come before onViewCreated for
     * the root page to carry it.
     */
    @Override
    public String getTitle() {
        return getToolbarTitle();
    }
    
    /**
     * Read in onViewCreated for the bottom margin and FAB setup, and in onVisibilityChange, so
     * actions must be added before the view is created.
     */
    private List<OrmAction> actionList = new ArrayList<>();
    
    public void addAction(OrmAction action) {
        actionList.add(action);
    }
    
    /**
     * Every kind of change, whether whole-data, range change, insert, remove or move, rebuilds the
     * footer so result totals match the data.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        public void onChanged() {
            rebuildResults();
        }
        
        public void onItemRangeChanged(int positionStart, int itemCount) {
            rebuildResults();
        }
        
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
            rebuildResults();
        }
        
        public void onItemRangeInserted(int positionStart, int itemCount) {
            rebuildResults();
        }
        
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            rebuildResults();
        }
        
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            rebuildResults();
        }
    };
    
    /**
     * Acts only in grouped mode. A click is first forwarded to baseAdapter's own view factory
     * observers. If the clicked row is a group, pushParent opens it. Long clicks are forwarded
     * only.
     */
    private RecyclerViewFactory.ViewFactoryObserver<T> viewFactoryObserver = new RecyclerViewFactory.ViewFactoryObserver<T>() {
        @Override
        public void onClick(T object, View view, int position) {
            if (object != null
                    && canShowGroups()) {
                ElementType elementType = ElementType.ELEMENT;
                
                baseAdapter.getViewFactory().notifyOnClicked(object, view, position);
                
                if (object instanceof OrmCatalog) {
                    elementType = ((OrmCatalog) object).getElementType();
                } else if (object instanceof OrmRawResult) {
                    // Raw results carry element_type as a number, which ElementType.parse
                    // converts. A missing value keeps ELEMENT, so the click never navigates.
                    Number elementTypeNumber = (Number) ((OrmRawResult) object).get("element_type");
                    
                    if (elementTypeNumber != null) {
                        int elementTypeValue = elementTypeNumber.intValue();
                        
                        elementType = ElementType.parse(elementTypeValue);
                    }
                }
                
                if (elementType != null
                        && elementType.equals(ElementType.GROUP)) {
                    pushParent(object);
                }
            }
        }
        
        @Override
        public void onLongClick(T object, View view, int position) {
            if (object != null
                    && canShowGroups()) {
                baseAdapter.getViewFactory().notifyOnLongClicked(object, view, position);
            }
        }
    };
    
    /**
     * Converts swipe positions into models from the current page's adapter. deletedItems keeps the
     * order of reversedPositions, so deletedItems.get(k) matches reversedPositions[k] when both
     * reach onSwipeToDismiss.
     */
    private SwipeDismissRecyclerViewTouchListener.DismissCallbacks dismissCallbacks = new SwipeDismissRecyclerViewTouchListener.DismissCallbacks() {
        public boolean canDismiss(int position) {
            return onSwipeToDismiss.canDismiss((T) currentPage.getAdapter().getItem(position), position);
        }
        
        public void onDismiss(RecyclerView recyclerView, int[] reversedPositions) {
            List<T> deletedItems = new ArrayList<>(reversedPositions.length);
            
            for (int position : reversedPositions) {
                deletedItems.add((T) currentPage.getAdapter().getItem(position));
            }
            
            onSwipeToDismiss.onDismiss(deletedItems, reversedPositions);
        }
    };
    
    /**
     * Invalidates the current page and every other OrmPageFragment found on the child back stack
     * by entry name, then redraws the header and footer. Nothing happens while there is no
     * adapter.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        
        if (getAdapter() != null) {
            if (currentPage != null) {
                currentPage.invalidate();
                
                int stackCount = getChildFragmentManager().getBackStackEntryCount();
                
                if (stackCount > 0) {
                    for (int index = 0; index < stackCount; index++) {
                        BackStackEntry backStackEntry = getChildFragmentManager().getBackStackEntryAt(index);
                        
                        Fragment fragment = getChildFragmentManager().findFragmentByTag(backStackEntry.getName());
                        
                        if (fragment instanceof OrmPageFragment
                                && currentPage != fragment) {
                            ((OrmPageFragment<T>) fragment).invalidate();
                        }
                    }
                }
            }
            
            rebuildSortings();
            rebuildResults();
        }
    }
    
    /**
     * Uses the action bar's themed context when there is one. Adds the selection-mode item, with
     * an icon matching the mode, when groups can be shown. Adds a search view when the current
     * page adapter has a searching statement. Any stored query is restored into an expanded search
     * view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        Context context = getOrmActivity().getSupportActionBar() != null ? getOrmActivity().getSupportActionBar().getThemedContext() : getOrmActivity();
        
        if (canShowGroups()) {
            selectionModeItem = menu.add(Menu.NONE, MENU_ITEM_SELECTION_MODE, MENU_ITEM_SELECTION_MODE, null);
            
            selectionModeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (selectionMode == SELECTION_MODE_PLAIN) {
                selectionModeItem.setIcon(R.drawable.ic_action_disable_hierarchy);
            } else {
                selectionModeItem.setIcon(R.drawable.ic_action_hierarchy);
            }
        }
        
        if (currentPage.getAdapter() != null
                && currentPage.getAdapter().getSearchingStatement() != null) {
            SearchView searchView = new SearchView(context);
            
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            
            if (StaticHelper.getDeviceType().equals(DeviceType.PHONE)) {
                // On phones the width cap is removed, so the expanded search view can take the
                // whole toolbar width.
                searchView.setMaxWidth(Integer.MAX_VALUE);
            }
            
            menu
                    .add(Menu.NONE, MENU_ITEM_SEARCH, 1, null)
                    .setIcon(R.drawable.ic_action_search)
                    .setActionView(searchView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (getSearchQuery() != null) {
                searchView.setQuery(getSearchQuery(), false);
                searchView.setIconified(false);
            }
            
            // Closing clears the stored query and the selection, then reloads the unfiltered list.
            // Returning false keeps SearchView's default close behaviour of clearing and
            // collapsing.
            searchView.setOnCloseListener(() -> {
                setSearchQuery(null);
                
                currentPage.clearSelections();
                
                currentPage
                        .getAdapter()
                        .reload()
                        .subscribe(new DisposableReloadObserver());
                
                return false;
            });
            
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                private Runnable adapterReloadRunnable;
                
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Cancels any pending debounced reload, so a submit is not followed by a
                    // reload for stale text.
                    if (adapterReloadRunnable != null) {
                        OrmGridFragment
                                .this
                                .removeCallbacks(adapterReloadRunnable);
                        
                        adapterReloadRunnable = null;
                    }
                    
                    // Submit stores the query and reloads immediately. Returning false lets
                    // SearchView also carry out its default submit action.
                    setSearchQuery(query);
                    
                    currentPage.clearSelections();
                    
                    currentPage
                            .getAdapter()
                            .reload()
                            .subscribe(new DisposableReloadObserver());
                    
                    return false;
                }
                
                @Override
                public boolean onQueryTextChange(String query) {
                    if (adapterReloadRunnable != null) {
                        OrmGridFragment
                                .this
                                .removeCallbacks(adapterReloadRunnable);
                        
                        adapterReloadRunnable = null;
                    }
                    
                    // Debounce: reload only after typing pauses
                    adapterReloadRunnable = () -> {
                        adapterReloadRunnable = null;
                        
                        setSearchQuery(query);
                        
                        currentPage.clearSelections();
                        
                        currentPage
                                .getAdapter()
                                .reload()
                                .subscribe(new DisposableReloadObserver());
                    };
                    
                    // The reload is posted with a delay of 1000. Typing "a", "ab" and "abc" in
                    // quick succession cancels the first two runnables, so only "abc" is stored
                    // and reloaded once typing pauses.
                    OrmGridFragment
                            .this
                            .post(adapterReloadRunnable, 1000);
                    
                    return false;
                }
            });
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Back is handled in this order: the current page first, then closing an open FAB menu, then
     * popping one page if more than one exists. It returns false at the root page, or when the
     * fragment is not added, so the caller can handle back itself.
     */
    @Override
    public boolean onBackPressed() {
        if (currentPage != null) {
            if (!currentPage.onBackPressed()) {
                if (isAdded()) {
                    if (fabMultiple.isOpened()) {
                        fabMultiple.close(true);
                        return true;
                    }
                    
                    FragmentManager fragmentManager = getChildFragmentManager();
                    int stackCount = fragmentManager.getBackStackEntryCount();
                    
                    if (stackCount > 1) {
                        // Index count - 2 is the page that becomes visible after the pop. With a
                        // stack of root, A and B (count 3), index 1 selects A.
                        currentPage = (OrmPageFragment<T>) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName());
                        
                        // Unlike onViewCreated, these fields are assigned without checking whether
                        // the page already has them.
                        currentPage.emptyAdapter = emptyAdapter;
                        
                        if (onSwipeToDismiss != null) {
                            currentPage.setOnDismissListener(dismissCallbacks);
                        }
                        
                        currentPage.setActionModeAdapter(actionModeAdapter);
                        
                        // Rebuilds a missing adapter as onViewCreated does, with two differences:
                        // it queries getModelClass and registers adapterDataObserver on the new
                        // adapter directly.
                        if (currentPage.getAdapter() == null) {
                            if (canShowGroups()) {
                                OrmRecyclerAdapter newAdapter = new OrmQueryRecyclerAdapter<>(getActivity(), getModelClass());
                                newAdapter.registerAdapterDataObserver(adapterDataObserver);
                                newAdapter.setViewFactory((RecyclerViewFactory) baseAdapter.getViewFactory().copy());
                                
                                newAdapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<T, UUID>>() {
                                    @Override
                                    public QueryBuilder<T, UUID> select(QueryBuilder<T, UUID> builder) throws Exception {
                                        ((OrmQueryRecyclerAdapter) baseAdapter).getSelectStatement().select(builder);
                                        
                                        if (selectionMode == SELECTION_MODE_HIERARCHY) {
                                            builder.orderBy("element_type", false).orderBy("search_name", true);
                                            Where<T, UUID> where = WhereClauses.where(builder, false);
                                            
                                            if (WhereClauses.getClauseStackLevel(where) > 0) {
                                                where.and();
                                            }
                                            
                                            T parent = (T) currentPage.getValue("parent");
                                            
                                            if (parent != null) {
                                                where
                                                        .not()
                                                        .isNull("parent_id")
                                                        .and()
                                                        .eq("parent_id", parent.getId());
                                            } else {
                                                where
                                                        .isNull("parent_id");
                                            }
                                        } else if (selectionMode == SELECTION_MODE_PLAIN) {
                                            builder.orderBy("search_name", true);
                                            Where<T, UUID> where = WhereClauses.where(builder, false);
                                            
                                            if (WhereClauses.getClauseStackLevel(where) > 0) {
                                                where.and();
                                            }
                                            
                                            where.eq("element_type", ElementType.ELEMENT);
                                        }
                                        
                                        return builder;
                                    }
                                });
                                newAdapter.setSortingStatement(baseAdapter.getSortingStatement());
                                newAdapter.setSearchingStatement(baseAdapter.getSearchingStatement());
                                newAdapter.setRefreshStatement(baseAdapter.getRefreshStatement());
                                newAdapter.setPaginationStatement(baseAdapter.getPaginationStatement());
                                currentPage.setAdapter(newAdapter);
                            } else {
                                currentPage.setAdapter(baseAdapter);
                            }
                            
                            currentPage.getAdapter().getViewFactory().registerObserver(viewFactoryObserver);
                            
                            if (baseAdapter != null
                                    && baseAdapter.getSearchingStatement() != null
                                    || canShowGroups()) {
                                if (baseAdapter.getSearchingStatement() != null) {
                                    baseAdapter.getSearchingStatement().setConditions(this::getSearchQuery);
                                }
                                
                                setHasOptionsMenu(true);
                            }
                        }
                        
                        // The pop is queued with the fragment manager, and currentPage already
                        // points at the page it will reveal.
                        fragmentManager.popBackStack();
                        
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Home behaves like back and returns its result. The selection-mode item toggles the mode and
     * consumes the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        if (itemId == android.R.id.home) {
            return onBackPressed();
        } else if (itemId == MENU_ITEM_SELECTION_MODE) {
            toggleListSelectionMode();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Opens a group as a new page. Its query lists rows whose parent_id equals the group's id,
     * groups first. The page is added under a random UUID string used as both tag and back stack
     * name, so onViewCreated and onBackPressed can find it again.
     */
    private void pushParent(T object) {
        currentPage = new OrmPageFragment<>();
        currentPage.setRetainInstance(true);
        
        currentPage.emptyAdapter = emptyAdapter;
        
        if (onSwipeToDismiss != null) {
            currentPage.setOnDismissListener(dismissCallbacks);
        }
        
        currentPage.setActionModeAdapter(actionModeAdapter);
        
        if (canShowGroups()) {
            OrmRecyclerAdapter newAdapter = new OrmQueryRecyclerAdapter<>(getActivity(), getModelClass());
            newAdapter.registerAdapterDataObserver(adapterDataObserver);
            newAdapter.setViewFactory((RecyclerViewFactory) baseAdapter.getViewFactory().copy());
            
            newAdapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<T, UUID>>() {
                @Override
                public QueryBuilder<T, UUID> select(QueryBuilder<T, UUID> builder) throws Exception {
                    ((OrmQueryRecyclerAdapter) baseAdapter).getSelectStatement().select(builder);
                    
                    // The only caller passes a non-null object, so the branch below that filters
                    // by the object's id is the one used there.
                    if (object == null) {
                        builder.orderBy("element_type", false).orderBy("search_name", true);
                        Where<T, UUID> where = WhereClauses.where(builder, false);
                        
                        if (WhereClauses.getClauseStackLevel(where) > 0) {
                            where.and();
                        }
                        
                        where.isNull("parent_id");
                    } else {
                        builder.orderBy("element_type", false).orderBy("search_name", true);
                        Where<T, UUID> where = WhereClauses.where(builder, false);
                        
                        if (WhereClauses.getClauseStackLevel(where) > 0) {
                            where.and();
                        }
                        
                        where
                                .not()
                                .isNull("parent_id")
                                .and()
                                .eq("parent_id", object.getId());
                    }
                    
                    return builder;
                }
            });
            
            newAdapter.setSortingStatement(baseAdapter.getSortingStatement());
            newAdapter.setSearchingStatement(baseAdapter.getSearchingStatement());
            newAdapter.setRefreshStatement(baseAdapter.getRefreshStatement());
            newAdapter.setPaginationStatement(baseAdapter.getPaginationStatement());
            currentPage.setAdapter(newAdapter);
        } else {
            currentPage.setAdapter(baseAdapter);
        }
        
        currentPage.getAdapter().getViewFactory().registerObserver(viewFactoryObserver);
        
        Bundle arguments = new Bundle();
        
        BundleHelper.put(null, arguments, "title", StringHelper.toString(object));
        // Stores the group so getCurrentParent and the hierarchy select statements can read it
        // back through getValue("parent").
        BundleHelper.put(null, arguments, "parent", object);
        
        currentPage.setArguments(arguments);
        
        String tag = StringHelper.toString(UUID.randomUUID());
        
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit)
                .replace(R.id.body, currentPage, tag)
                .addToBackStack(tag)
                .commit();
    }
    
    /**
     * Switches mode by building a new root page whose adapter has the filter of the opposite mode.
     * It flips selectionMode and the menu icon, replaces the whole child stack with the new root,
     * and saves the mode under the same preference key onCreate reads.
     */
    private void toggleListSelectionMode() {
        currentPage = new OrmPageFragment<>();
        currentPage.setRetainInstance(true);
        
        currentPage.emptyAdapter = emptyAdapter;
        
        if (onSwipeToDismiss != null) {
            currentPage.setOnDismissListener(dismissCallbacks);
        }
        
        currentPage.setActionModeAdapter(actionModeAdapter);
        
        OrmRecyclerAdapter newAdapter = new OrmQueryRecyclerAdapter<>(getActivity(), getModelClass());
        newAdapter.registerAdapterDataObserver(adapterDataObserver);
        
        // In grouped mode the view factory is copied. Otherwise the new adapter shares
        // baseAdapter's factory object.
        if (canShowGroups()) {
            newAdapter.setViewFactory((RecyclerViewFactory) baseAdapter.getViewFactory().copy());
        } else {
            newAdapter.setViewFactory(baseAdapter.getViewFactory());
        }
        
        // Leaving HIERARCHY installs the plain filter of ELEMENT rows ordered by name. Leaving
        // PLAIN installs the root-level hierarchy filter with a null parent_id.
        if (selectionMode == SELECTION_MODE_HIERARCHY) {
            newAdapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<T, UUID>>() {
                @Override
                public QueryBuilder<T, UUID> select(QueryBuilder<T, UUID> builder) throws Exception {
                    ((OrmQueryRecyclerAdapter) baseAdapter).getSelectStatement().select(builder);
                    
                    builder.orderBy("search_name", true);
                    Where<T, UUID> where = WhereClauses.where(builder, false);
                    
                    if (WhereClauses.getClauseStackLevel(where) > 0) {
                        where.and();
                    }
                    
                    where.eq("element_type", ElementType.ELEMENT);
                    
                    return builder;
                }
            });
            
            selectionMode = SELECTION_MODE_PLAIN;
            selectionModeItem.setIcon(R.drawable.ic_action_disable_hierarchy);
        } else {
            newAdapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<T, UUID>>() {
                @Override
                public QueryBuilder<T, UUID> select(QueryBuilder<T, UUID> builder) throws Exception {
                    ((OrmQueryRecyclerAdapter) baseAdapter).getSelectStatement().select(builder);
                    
                    builder.orderBy("element_type", false).orderBy("search_name", true);
                    Where<T, UUID> where = WhereClauses.where(builder, false);
                    
                    if (WhereClauses.getClauseStackLevel(where) > 0) {
                        where.and();
                    }
                    
                    where.isNull("parent_id");
                    
                    return builder;
                }
            });
            
            selectionMode = SELECTION_MODE_HIERARCHY;
            selectionModeItem.setIcon(R.drawable.ic_action_hierarchy);
        }
        
        newAdapter.setSortingStatement(baseAdapter.getSortingStatement());
        newAdapter.setSearchingStatement(baseAdapter.getSearchingStatement());
        newAdapter.setRefreshStatement(baseAdapter.getRefreshStatement());
        newAdapter.setPaginationStatement(baseAdapter.getPaginationStatement());
        currentPage.setAdapter(newAdapter);
        
        currentPage.getAdapter().getViewFactory().registerObserver(viewFactoryObserver);
        
        Bundle arguments = new Bundle();
        
        BundleHelper.put(null, arguments, "title", getTitle());
        
        currentPage.setArguments(arguments);
        
        // An inclusive pop removes the root entry and every group page above it. With a stack of
        // root, A and B, all three go before the new root is added.
        getChildFragmentManager().popBackStack(ROOT_BACK_STACK_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_exit)
                .replace(R.id.body, currentPage, ROOT_BACK_STACK_FRAGMENT_TAG)
                .addToBackStack(ROOT_BACK_STACK_FRAGMENT_TAG)
                .commit();
        
        SharedPreferences preferences = getClientHelper().getPreferences();
        
        if (preferences != null) {
            preferences
                    .edit()
                    .putInt("grid:" + getActivity().getClass().getCanonicalName() + ":selectionMode", selectionMode)
                    .apply();
        }
    }
    
    /**
     * HELPERS
     */
    
    public void scrollTo(T model) {
        scrollTo(model, false);
    }
    
    /**
     * Looks up the model's position in the current adapter and casts it to int. A negative
     * position is ignored by scrollTo(int, boolean).
     */
    public void scrollTo(T model, boolean update) {
        scrollTo((int) getAdapter().getItemPosition(model), update);
    }
    
    public void scrollTo(int position) {
        scrollTo(position, false);
    }
    
    /**
     * If the row already has a view holder, it jumps straight there with scrollToPosition;
     * otherwise it scrolls smoothly. Both scrolls are posted rather than run inline. With update
     * set, the row is also notified as changed right away.
     */
    public void scrollTo(int position, boolean update) {
        OrmPageFragment<T> page = getCurrentPage();
        
        if (page != null
                && position > -1) {
            SuperRecyclerView pageView = page.getPageView();
            
            if (pageView != null) {
                RecyclerView recyclerView = pageView.getRecyclerView();
                
                if (recyclerView != null) {
                    if (recyclerView.findViewHolderForAdapterPosition(position) == null) {
                        post(() -> {
                            recyclerView.smoothScrollToPosition(position);
                        });
                    } else {
                        post(() -> {
                            recyclerView.scrollToPosition(position);
                        });
                    }
                    
                    if (update) {
                        getAdapter().notifyItemChanged(position);
                    }
                }
            }
        }
    }
}
