// Stand-in for the Facebook SDK's com.facebook.HttpMethod (not available here).
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET and DELETE exist here; the SDK's enum also has POST.
     */
    GET,
    DELETE
}
