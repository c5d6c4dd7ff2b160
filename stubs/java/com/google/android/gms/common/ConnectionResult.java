// Stand-in for Google sign-in (Play services), which can't be had here: a connection failure.
package com.google.android.gms.common;

public class ConnectionResult {
}
