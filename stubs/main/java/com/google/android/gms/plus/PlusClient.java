// Stand-in for Google+ sign-in's client (not served by any reachable registry): only its connection.
package com.google.android.gms.plus;

import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient extends GooglePlayServicesClient {
}
