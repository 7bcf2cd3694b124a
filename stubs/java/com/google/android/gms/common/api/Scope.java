// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not available here):
// an OAuth scope string.
package com.google.android.gms.common.api;

public class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
