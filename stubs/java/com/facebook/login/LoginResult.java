// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (not available here): the app
// reads nothing from it.
package com.facebook.login;

public class LoginResult {
}
