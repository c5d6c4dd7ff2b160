// Stand-in for Google sign-in (Play services), which can't be had here: an API.
package com.google.android.gms.common.api;

public class Api {
}
