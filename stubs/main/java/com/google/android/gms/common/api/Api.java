// Stand-in for Google Play services' Api token (sign-in service, not served here).
package com.google.android.gms.common.api;

public final class Api {
}
