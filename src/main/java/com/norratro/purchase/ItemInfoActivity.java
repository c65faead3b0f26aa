/*
 * Shows one item fetched from the purchase API, with a buy button that runs a PurchaseTask for it.
 * onCreate records the item code with PurchaseManager and requests the item's info, and onResponse
 * parses item from the raw body and builds the view. When a purchase fails because the coins are
 * too few, the screen opens ChargeCoinActivity with a copy of its intent plus the item's price and
 * id.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.api.ApiClient;
import com.norratro.api.ApiResponse;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテム(itemCode)の詳細と購入ボタンです。コインが足りれば購入APIで買い、足りなければ ChargeCoinActivity でコインを買います。
 */
public class ItemInfoActivity extends PurchaseActivityBase {
	private String itemCode;
	private JSONObject item = new JSONObject();

	@Override
	public String getPageName() {
		return "purchase/itemInfo";
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (!initialize(bundle)) {
			finish();
			return;
		}
		itemCode = getIntent().getStringExtra("itemCode");
		// The purchase this screen runs is for this item.
		PurchaseManager.setItemCode(itemCode);
		request(new Callable<ApiResponse>() {
			public ApiResponse call() {
				return ApiClient.getItemInfo(getApplicationContext(), getAccessToken(), itemCode);
			}
		});
	}

	@Override
	void onResponse(ApiResponse response) {
		try {
			// A body without an item object shows the communication error, whose button ends the
			// screen as canceled.
			item = new JSONObject(response.getOutput()).getJSONObject("item");
		} catch (JSONException e) {
			showDialog(1000);
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		// Missing fields show as empty text or a price of 0.
		text.setText(getString(StringIds.purchaseItemRow, item.optString("name"), item.optInt("price")) + "\n"
				+ item.optString("description"));
		layout.addView(text);
		Button buy = new Button(this);
		buy.setText(StringIds.purchaseBuy);
		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				new PurchaseTask(ItemInfoActivity.this, itemCode).execute();
			}
		});
		layout.addView(buy);
		setContentView(layout);
	}

	/** Too few coins: the user buys coins for the item first. */
	@Override
	void onPurchaseFailed(boolean coinsShort) {
		if (!coinsShort) {
			super.onPurchaseFailed(coinsShort);
			return;
		}
		Intent charge = new Intent(getIntent()).setClass(this, ChargeCoinActivity.class);
		// The price goes as a String, e.g. "300", and itemId as an int.
		charge.putExtra("itemCoinQuantity", String.valueOf(item.optInt("price"))).putExtra("itemId", item.optInt("itemId"));
		startActivityForResult(charge, 0);
	}
}
