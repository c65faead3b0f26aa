// Stand-in for Google Play's licensing service: it always answers NOT_LICENSED (1), so the
// licence check never passes here. A test hands its binder to the app where the service is bound.
package com.android.vending.licensing;

import com.google.android.vending.a.d;

public final class LicensingServiceStandIn extends ILicensingService.Stub {
	public void checkLicense(long nonce, String packageName, d listener) {
		listener.a(1, null, null);
	}
}
