/*
 * Carries one OrmAccount, set in the constructor and read through getAccount, with no setter.
 */
package com.elderen.android.sdk.shared.events;

import com.elderen.android.sdk.core.models.platform.OrmAccount;

public class OnAccountDropped {
    private OrmAccount account;

    public OnAccountDropped(OrmAccount account) {
        this.account = account;
    }

    public OrmAccount getAccount() {
        return account;
    }
}
