// Stand-in for the Facebook SDK's com.facebook.FacebookException (not available here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
