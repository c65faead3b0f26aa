// Stand-in for the MyCard purchase screen: the MyCard payment service can't be had here, so the
// screen answers unpaid (canceled) at once.
package com.norratro.purchase;

import android.os.Bundle;

public class MyCardPurchaseActivity extends PurchaseActivityBase {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		finishWithCode(RESULT_CANCELED);
	}
}
