// Stand-in for Google Identity's request to revoke a grant. See AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class RevokeAccessRequest {
    Account account;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final RevokeAccessRequest request = new RevokeAccessRequest();

        public Builder setAccount(Account account) {
            request.account = account;
            return this;
        }

        /**
         * Drops the scopes, which the real request keeps and returns from getScopes.
         */
        public Builder setScopes(List<Scope> scopes) {
            return this;
        }

        public RevokeAccessRequest build() {
            return request;
        }
    }
}
