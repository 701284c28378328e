package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the sign-in SDK's account picker (not the real library): it hands on to
 * Android's own account chooser for the allowed account types.
 */
public class AccountPicker {
    public static class AccountChooserOptions {
        private final String[] types;

        private AccountChooserOptions(String[] types) {
            this.types = types;
        }

        public static class Builder {
            private String[] types;

            public Builder setAllowableAccountsTypes(List<String> types) {
                this.types = types.toArray(new String[0]);
                return this;
            }

            public AccountChooserOptions build() {
                return new AccountChooserOptions(types);
            }
        }
    }

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        // All but the types are null; the real builder also sets a selected account and title.
        return AccountManager.newChooseAccountIntent(null, null, options.types, null, null, null, null);
    }
}
