/*
 * Holds a ProjectHelper and an OrmAccount. Both are set together in the constructor and read back
 * through their getters. There are no setters, so both values stay fixed once the object is built.
 */
package com.elderen.android.sdk.shared.events;

import com.elderen.android.sdk.core.models.platform.OrmAccount;
import com.elderen.android.sdk.shared.context.ProjectHelper;

public class OnAccountOpened {
    private ProjectHelper projectHelper;
    private OrmAccount account;

    public OnAccountOpened(ProjectHelper projectHelper, OrmAccount account) {
        this.projectHelper = projectHelper;
        this.account = account;
    }

    public ProjectHelper getProjectHelper() {
        return projectHelper;
    }

    public OrmAccount getAccount() {
        return account;
    }
}
