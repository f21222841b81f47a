/*
 * Maps each sync state to a localized label read from the platform context, giving the same text
 * for view and raw formats. Parsing ignores its input and always returns null, so text is never
 * turned back into a state.
 */
package com.elderen.android.sdk.shared.views.formatters;

import android.content.Context;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.models.core.OrmModel;

public class OrmSyncStateFormatter extends OrmValueFormatter<OrmModel.SyncState> {
    @Override
    public String viewFormat(OrmModel.SyncState value) {
        Context context = ElderenPlatform.instance().getContext();
        // A null state throws NullPointerException at this switch, so use isEmpty to test for null
        // before formatting.
        switch (value) {
            case LOCAL:
                return context.getString(R.string.enum_sync_state_local);
            case UNVERIFIED:
                return context.getString(R.string.enum_sync_state_unverified);
            case VERIFIED:
                return context.getString(R.string.enum_sync_state_verified);
        }
        // Only reached for a state constant that none of the cases above list.
        return null;
    }

    @Override
    public String rawFormat(OrmModel.SyncState value) {
        Context context = ElderenPlatform.instance().getContext();
        switch (value) {
            case LOCAL:
                return context.getString(R.string.enum_sync_state_local);
            case UNVERIFIED:
                return context.getString(R.string.enum_sync_state_unverified);
            case VERIFIED:
                return context.getString(R.string.enum_sync_state_verified);
        }
        return null;
    }

    @Override
    public OrmModel.SyncState parse(String value) {
        return null;
    }

    @Override
    public boolean isEmpty(OrmModel.SyncState value) {
        return (value == null);
    }

}
