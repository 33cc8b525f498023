/*
 * Stand-in for Google Identity's request to revoke an account's grant. See AuthorizationClient.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class RevokeAccessRequest {
    final Account account;

    private RevokeAccessRequest(Account account) {
        this.account = account;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Account account;

        public Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public Builder setScopes(List<Scope> scopes) {
            return this;
        }

        public RevokeAccessRequest build() {
            return new RevokeAccessRequest(account);
        }
    }
}
