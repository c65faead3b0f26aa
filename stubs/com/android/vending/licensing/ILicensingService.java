// Stand-in for Google Play's licensing service interface (com.android.vending.licensing), which
// only a device with Google Play has: the one call the app's licence checker makes.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;

import com.google.android.vending.a.d;

public interface ILicensingService {
	void checkLicense(long nonce, String packageName, d listener);

	abstract class Stub extends Binder implements ILicensingService {
		/** The service behind a binder of this process. */
		public static ILicensingService asInterface(IBinder binder) {
			return (ILicensingService) binder;
		}
	}
}
