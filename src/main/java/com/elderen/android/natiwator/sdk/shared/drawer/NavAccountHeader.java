/*
 * Builds and drives a drawer header that shows the active profile's name and subtitle above a row
 * of profile avatars. The Builder inflates the header layout, sets its minimum height and
 * background, and restores the active profile by identifier from a saved Bundle. rebuildProfiles
 * redraws the whole header each time the active profile changes. saveInstanceState writes the
 * identifier that the Builder reads back.
 */
package com.elderen.android.natiwator.sdk.shared.drawer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderen.android.natiwator.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal account header container used by SDK drawers.
 */
public class NavAccountHeader {

    private final View headerView;
    /**
     * This is the Builder's own list object, passed in directly rather than copied.
     */
    private final List<NavProfile> profiles;
    /**
     * Null means no profile was chosen. The header then displays the first profile, if there is
     * one.
     */
    private NavProfile activeProfile;
    private OnAccountHeaderListener listener;

    public interface OnAccountHeaderListener {
        /**
         * The return value is not read anywhere in this class.
         */
        boolean onProfileChanged(View view, NavProfile newProfile, boolean current);
    }

    private NavAccountHeader(View headerView, List<NavProfile> profiles, OnAccountHeaderListener listener) {
        this.headerView = headerView;
        this.profiles = profiles;
        this.listener = listener;
    }

    public View getView() {
        return headerView;
    }

    /**
     * Every call rebuilds the whole avatar row. Passing null falls back to showing the first
     * profile.
     */
    public void setActiveProfile(NavProfile profile) {
        activeProfile = profile;
        rebuildProfiles();
    }

    public Bundle saveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // With no active profile the key is left out, and the Builder then reads its default of
        // -1.
        if (activeProfile != null) {
            outState.putLong("nav_header_active_profile_id", activeProfile.getIdentifier());
        }
        return outState;
    }

    private void rebuildProfiles() {
        if (headerView == null) {
            return;
        }
        LinearLayout container = headerView.findViewById(R.id.nav_header_profiles);
        if (container == null) {
            return;
        }
        // Old avatars are removed first, so that repeated rebuilds do not stack duplicate views.
        container.removeAllViews();

        TextView activeName = headerView.findViewById(R.id.nav_header_active_name);
        TextView activeDescription = headerView.findViewById(R.id.nav_header_active_subtitle);
        NavProfile current = activeProfile;
        if (current == null && !profiles.isEmpty()) {
            current = profiles.get(0);
        }
        // The avatar highlight uses the same profile that supplies the name shown above.
        NavProfile bindingProfile = current;
        if (bindingProfile == null) {
            bindingProfile = activeProfile;
        }
        Context context = headerView.getContext();
        if (activeName != null) {
            activeName.setText(current != null ? current.getName() : "");
        }
        if (activeDescription != null) {
            String description = current != null ? current.getDescription() : null;
            // An empty description falls back to a count-based subtitle. For example, 3 profiles
            // give the multiple-accounts text formatted with 3, while 0 or 1 profiles give the
            // single-account text. The subtitle view is hidden only if the final text is empty.
            if (TextUtils.isEmpty(description)) {
                description = profiles.size() > 1
                        ? context.getString(R.string.nav_drawer_header_subtitle_multiple_accounts, profiles.size())
                        : context.getString(R.string.nav_drawer_header_subtitle_single_account);
            }
            activeDescription.setText(description);
            activeDescription.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        for (NavProfile profile : profiles) {
            View profileView = inflater.inflate(R.layout.nav_drawer_profile_item, container, false);
            ImageView iconView = profileView.findViewById(R.id.nav_profile_icon);
            if (profile.getIcon() != null) {
                iconView.setImageDrawable(profile.getIcon());
            }
            // Profiles are matched by identifier rather than by object reference.
            boolean isActive = bindingProfile != null && bindingProfile.getIdentifier() == profile.getIdentifier();
            // The active avatar starts at scale 0.9 and grows to 1.0 at full opacity. Inactive
            // avatars shrink from 1.0 to 0.86 at alpha 0.78. The 180 ms animation is posted so
            // that it runs after the view has been added.
            float targetAlpha = isActive ? 1.0f : 0.78f;
            float targetScale = isActive ? 1.0f : 0.86f;
            float startScale = isActive ? 0.9f : 1.0f;
            profileView.setAlpha(targetAlpha);
            profileView.setBackgroundResource(isActive ? R.drawable.nav_drawer_profile_avatar_background_active : R.drawable.nav_drawer_profile_avatar_background);
            profileView.setScaleX(startScale);
            profileView.setScaleY(startScale);
            profileView.setContentDescription(profile.getName());
            profileView.post(() -> profileView.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .alpha(targetAlpha)
                    .setDuration(180)
                    .start());
            // The listener is told first, along with whether the tapped avatar was already active.
            // Tapping an inactive avatar then makes it active and rebuilds the row, while tapping
            // the active one changes nothing here.
            profileView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onProfileChanged(v, profile, isActive);
                }
                if (!isActive) {
                    setActiveProfile(profile);
                }
            });
            container.addView(profileView);
        }
    }

    public static class Builder {
        private final Context context;
        private int headerBackgroundRes;
        private boolean compactStyle;
        private final List<NavProfile> profiles = new ArrayList<>();
        private OnAccountHeaderListener listener;
        private Bundle savedInstanceState;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withActivity(Context context) {
            return this;
        }

        public Builder withCompactStyle(boolean compact) {
            this.compactStyle = compact;
            return this;
        }

        public Builder withHeaderBackground(int headerBackground) {
            this.headerBackgroundRes = headerBackground;
            return this;
        }

        /**
         * Replaces any profiles passed earlier instead of adding to them.
         */
        public Builder withProfiles(List<? extends NavProfile> profiles) {
            this.profiles.clear();
            this.profiles.addAll(profiles);
            return this;
        }

        public Builder withOnAccountHeaderListener(OnAccountHeaderListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withSavedInstance(Bundle savedInstanceState) {
            this.savedInstanceState = savedInstanceState;
            return this;
        }

        public NavAccountHeader build() {
            View headerView = LayoutInflater.from(context).inflate(R.layout.nav_drawer_account_header, null, false);
            // Compact style picks the smaller of two minimum-height dimensions.
            int minHeight = context.getResources().getDimensionPixelSize(compactStyle
                    ? R.dimen.nav_drawer_header_min_height_compact
                    : R.dimen.nav_drawer_header_min_height_regular);
            headerView.setMinimumHeight(minHeight);
            if (headerBackgroundRes != 0) {
                headerView.setBackgroundResource(headerBackgroundRes);
            }
            NavAccountHeader header = new NavAccountHeader(headerView, profiles, listener);
            // The saved identifier is looked up among the given profiles. A value of -1, or an
            // identifier with no matching profile, leaves the active profile unset.
            if (savedInstanceState != null) {
                long activeId = savedInstanceState.getLong("nav_header_active_profile_id", -1L);
                if (activeId != -1) {
                    for (NavProfile profile : profiles) {
                        if (profile.getIdentifier() == activeId) {
                            header.setActiveProfile(profile);
                            break;
                        }
                    }
                }
            }
            // setActiveProfile has already rebuilt the header when a profile was restored.
            // Otherwise the header is built once here, so it is never left empty.
            if (header.activeProfile == null) {
                header.rebuildProfiles();
            }
            return header;
        }
    }
}
