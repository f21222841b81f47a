/*
 * Collects drawer settings through chained with... calls and, in build(), wires them into views
 * that must already exist in the activity's layout under fixed ids. build() requires an activity
 * and a DrawerLayout with id drawer_layout; the drawer container, header container, item list and
 * sticky container are each optional and skipped when missing. The main list gets an adapter fed
 * with the configured items and any selection restored from the saved bundle, while sticky items
 * get their own adapter in a newly created RecyclerView. System bar insets become top padding on
 * the profile header and bottom padding on the footer view, with base paddings cached in view
 * tags. The result wraps the DrawerLayout, the drawer container and the main adapter.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elderen.android.natiwator.sdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder для сборки NavDrawer.
 */
public class NavDrawerBuilder {

    private Activity activity;
    private Toolbar toolbar;
    private NavAccountHeader accountHeader;
    /**
     * Starts empty, so build() works with no items; withDrawerItems replaces it as a whole.
     */
    private List<NavDrawerItem> drawerItems = new ArrayList<>();
    /**
     * Grows with each addStickyDrawerItems call; duplicates are kept.
     */
    private List<NavDrawerItem> stickyItems = new ArrayList<>();
    private Bundle savedInstance;
    private NavDrawerItem.OnItemClickListener globalClickListener;
    private NavDrawer.OnDrawerListener drawerListener;
    private boolean hasStableIds = true;
    private boolean fullscreen = false;
    private boolean actionBarDrawerToggle = false;
    /**
     * Zero means no width override, and build() then leaves the layout width alone.
     */
    private int drawerWidthResId;

    public NavDrawerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public NavDrawerBuilder withToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public NavDrawerBuilder withAccountHeader(NavAccountHeader header) {
        this.accountHeader = header;
        return this;
    }

    public NavDrawerBuilder withHasStableIds(boolean hasStableIds) {
        this.hasStableIds = hasStableIds;
        return this;
    }

    public NavDrawerBuilder withFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        return this;
    }

    public NavDrawerBuilder withActionBarDrawerToggle(boolean enabled) {
        this.actionBarDrawerToggle = enabled;
        return this;
    }

    public NavDrawerBuilder withOnDrawerListener(NavDrawer.OnDrawerListener listener) {
        this.drawerListener = listener;
        return this;
    }

    public NavDrawerBuilder withDrawerWidthRes(int widthRes) {
        this.drawerWidthResId = widthRes;
        return this;
    }

    public NavDrawerBuilder withDrawerItems(List<NavDrawerItem> items) {
        // Copies the list, so later changes to the caller's list do not reach the drawer; a null
        // list throws NullPointerException from the ArrayList constructor.
        this.drawerItems = new ArrayList<>(items);
        return this;
    }

    public NavDrawerBuilder addStickyDrawerItems(NavDrawerItem... items) {
        // Appends rather than replaces, so repeated calls add items in call order.
        Collections.addAll(this.stickyItems, items);
        return this;
    }

    public NavDrawerBuilder withSavedInstance(Bundle savedInstance) {
        this.savedInstance = savedInstance;
        return this;
    }

    public NavDrawerBuilder withGlobalOnDrawerItemClickListener(NavDrawerItem.OnItemClickListener listener) {
        this.globalClickListener = listener;
        return this;
    }

    public NavDrawer build() {
        if (activity == null) {
            throw new IllegalStateException("Activity не задана");
        }

        // The activity must already have a content view containing this DrawerLayout, otherwise
        // build() throws here.
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        if (drawerLayout == null) {
            throw new IllegalStateException("В макете не найден DrawerLayout с id=drawer_layout");
        }

        // Makes the status and navigation bars transparent and lets the window draw their
        // backgrounds, so the drawer shows through them.
        if (fullscreen) {
            drawerLayout.setStatusBarBackgroundColor(android.graphics.Color.TRANSPARENT);
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
            window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            // setNavigationBarContrastEnforced exists only from API 29, so older devices skip the
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
            }
            // Lets content draw under the system bars; the insets listener below then pads the
            // header and footer so the bars do not cover them.
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }

        View drawerContainer = activity.findViewById(R.id.nav_drawer_container);
        if (drawerWidthResId != 0 && drawerContainer != null) {
            int width = activity.getResources().getDimensionPixelSize(drawerWidthResId);
            // The cast assumes the drawer container is a direct child of DrawerLayout; any other
            // parent gives a ClassCastException.
            DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerContainer.getLayoutParams();
            lp.width = width;
            drawerContainer.setLayoutParams(lp);
        }

        // Header
        FrameLayout headerContainer = activity.findViewById(R.id.nav_drawer_header_container);
        View headerView = null;
        if (headerContainer != null && accountHeader != null) {
            // Clears earlier children, so building again on the same activity leaves one header
            // instead of a stack.
            headerContainer.removeAllViews();
            headerView = accountHeader.getView();
            headerContainer.addView(headerView);
        }

        // Основной список
        NavDrawerAdapter adapter = new NavDrawerAdapter(activity);
        if (globalClickListener != null) {
            adapter.setGlobalClickListener(globalClickListener);
        }
        adapter.setItems(drawerItems);
        if (savedInstance != null) {
            // -1 doubles as the not-saved marker, so a saved id of -1, which is also the items'
            // default identifier, is treated as no selection.
            long selectedId = savedInstance.getLong("nav_drawer_selected_id", -1);
            if (selectedId != -1) {
                adapter.setSelectedId(selectedId);
            }
        }

        RecyclerView recyclerView = activity.findViewById(R.id.nav_drawer_list);
        // Without this list the adapter is still built and passed to NavDrawer; it is just not
        // shown.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(adapter);
        }

        // Sticky-элементы
        LinearLayout stickyContainer = activity.findViewById(R.id.nav_drawer_sticky_container);

        // Runs only with both a container and at least one sticky item; the sticky adapter gets
        // neither the global click listener nor the restored selection.
        if (stickyContainer != null && !stickyItems.isEmpty()) {
            stickyContainer.removeAllViews();
            NavDrawerAdapter stickyAdapter = new NavDrawerAdapter(activity);
            stickyAdapter.setItems(stickyItems);
            // A new RecyclerView per build, sized to its content with overscroll turned off.
            RecyclerView stickyRecycler = new RecyclerView(activity);
            stickyRecycler.setLayoutManager(new LinearLayoutManager(activity));
            stickyRecycler.setAdapter(stickyAdapter);
            stickyRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
            stickyRecycler.setBackgroundResource(R.drawable.nav_drawer_sticky_background);
            activity.getResources().getDimensionPixelSize(R.dimen.default_icon_padding);
            stickyRecycler.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            stickyContainer.addView(stickyRecycler);
        }

        // Bottom inset padding goes to the sticky container when it holds items, otherwise to the
        // main list, so the navigation bar covers neither.
        final View footerView = (stickyContainer != null && !stickyItems.isEmpty()) ? stickyContainer : recyclerView;
        // Only the nav_header_content view inside the header gets top padding; it stays null when
        // no header was added.
        final View profilePaddingView = headerView != null ? headerView.findViewById(R.id.nav_header_content) : null;

        // getRootWindowInsets gives null while the view is not attached, and then both insets read
        // as 0.
        WindowInsetsCompat rootInsets = drawerContainer != null
                ? ViewCompat.getRootWindowInsets(drawerContainer)
                : null;
        int statusTop = rootInsets != null
                ? rootInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                : 0;
        int navBottom = rootInsets != null
                ? rootInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                : 0;

        // Computed once per build and captured by the listener, which adds the current inset to
        // this base.
        final int profileTopPaddingBase = profilePaddingView != null
                ? resolveBaseInsetPadding(
                profilePaddingView,
                R.id.nav_drawer_inset_base_top,
                profilePaddingView.getPaddingTop(),
                statusTop
        )
                : 0;
        final int footerBottomPaddingBase = footerView != null
                ? resolveBaseInsetPadding(
                footerView,
                R.id.nav_drawer_inset_base_bottom,
                footerView.getPaddingBottom(),
                navBottom
        )
                : 0;

        if (drawerContainer != null) {
            // Runs on every insets dispatch, for example after rotation. It sets the padding
            // outright from the cached bases instead of adding to it, so repeated dispatches do
            // not grow it. Left and right padding are kept.
            ViewCompat.setOnApplyWindowInsetsListener(drawerContainer, (v, insets) -> {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                // Верхний отступ — только для профиля
                if (profilePaddingView != null) {
                    profilePaddingView.setPadding(
                            profilePaddingView.getPaddingLeft(),
                            profileTopPaddingBase + statusBars.top,
                            profilePaddingView.getPaddingRight(),
                            profilePaddingView.getPaddingBottom()
                    );
                }

                // Нижний отступ — для sticky-контейнера, а без него для основного списка
                if (footerView != null) {
                    footerView.setPadding(
                            footerView.getPaddingLeft(),
                            footerView.getPaddingTop(),
                            footerView.getPaddingRight(),
                            footerBottomPaddingBase + navBars.bottom
                    );
                }

                // Consuming stops the insets from reaching the container's children, so none of
                // them applies the same inset a second time.
                return WindowInsetsCompat.CONSUMED;
            });
            // Requests a new dispatch so the listener runs even if insets were delivered before it
            // was set.
            ViewCompat.requestApplyInsets(drawerContainer);
        }

        // All three conditions must hold; otherwise no toggle is created and no error is raised.
        if (actionBarDrawerToggle && toolbar != null && activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    appCompatActivity,
                    drawerLayout,
                    toolbar,
                    R.string.action_open_drawer,
                    R.string.action_close_drawer
            );
            drawerLayout.addDrawerListener(toggle);
            // Matches the toolbar indicator to the drawer's current open or closed state right
            // after attaching.
            toggle.syncState();
        }

        if (drawerListener != null) {
            // The listener reads the builder's drawerListener field at each callback, so it
            // forwards to whatever listener the builder holds at that moment.
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    drawerListener.onDrawerSlide(drawerView, slideOffset);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerListener.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerListener.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // нет действий
                }
            });
        }

        // Only the main adapter is passed to NavDrawer; the sticky adapter is not.
        return new NavDrawer(drawerLayout, drawerContainer, adapter);
    }

    /**
     * Returns the view's padding without the system inset and stores it in a view tag under tagId.
     * The first call computes the value and stores it; later calls, including those from another
     * build on the same views, return the stored value even if the inset has changed. Example:
     * padding 40 with a status inset of 24 gives base 16, and the listener then sets 16 + 24 = 40.
     */
    private static int resolveBaseInsetPadding(View view, int tagId, int currentPadding, int systemInset) {
        Object raw = view.getTag(tagId);
        if (raw instanceof Integer) {
            return (Integer) raw;
        }
        // Both clamps keep the base at zero or above: a negative inset counts as 0, and an inset
        // larger than the padding gives 0, as with padding 10 and inset 24.
        int base = Math.max(0, currentPadding - Math.max(0, systemInset));
        view.setTag(tagId, base);
        return base;
    }
}
