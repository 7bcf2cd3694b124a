// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not available here):
// an API token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {
}
