// Stand-in for Play services' com.google.android.gms.common.api.Api (a host program these machines
// lack), written from LocationService: the API a GoogleApiClient is built for (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
