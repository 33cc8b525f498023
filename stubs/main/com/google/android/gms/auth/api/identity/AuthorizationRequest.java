// Stand-in for Google Identity's authorization request. See AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    List<Scope> scopes;
    Account account;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final AuthorizationRequest request = new AuthorizationRequest();

        public Builder setRequestedScopes(List<Scope> scopes) {
            request.scopes = scopes;
            return this;
        }

        public Builder setAccount(Account account) {
            request.account = account;
            return this;
        }

        /**
         * Returns the builder's single instance every time, whereas the real build() makes a new
         * request.
         */
        public AuthorizationRequest build() {
            return request;
        }
    }
}
