// Stands in for the Yiban sign-in SDK's com.yiban.sso.sdk.YiBanUser (see SSO).
package com.yiban.sso.sdk;

public class YiBanUser {
}
