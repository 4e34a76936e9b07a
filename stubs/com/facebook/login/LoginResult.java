/* Stand-in for the Facebook SDK's LoginResult; see com.facebook.FacebookSdk. Never produced here. */
package com.facebook.login;

public class LoginResult {
}
