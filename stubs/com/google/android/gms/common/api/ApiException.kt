// Stand-in for Google Play services' ApiException: a failed call and its status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("status $statusCode")
