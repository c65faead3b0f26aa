// Stand-in for the Amazon in-app purchase screen: the Amazon Appstore's purchasing service can't be
// had here, so the screen answers unpaid (canceled) at once.
package com.norratro.purchase;

import android.os.Bundle;

public class AmazonIAPV2Activity extends PurchaseActivityBase {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		finishWithCode(RESULT_CANCELED);
	}
}
