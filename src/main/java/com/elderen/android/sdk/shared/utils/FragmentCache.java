package com.elderen.android.sdk.shared.utils;

import com.elderen.android.sdk.shared.fragments.OrmFragment;

import java.util.ArrayList;

/**
 * Fragments kept by an activity or fragment; BundleHelper saves and restores them through the
 * fragment manager.
 */
public class FragmentCache extends ArrayList<OrmFragment> {
}
