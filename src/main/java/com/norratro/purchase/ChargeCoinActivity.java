/*
 * Shows the coin packs the purchase API lists, then the payment options, and hands off to the
 * screen for the chosen settlement type. Control runs through two request calls: onCreate fetches
 * the coin list, and a tap on a pack stores it in coin and fetches the options. onResponse tells
 * the two answers apart by API name. The chosen pack and type travel in a copy of this screen's
 * intent, and the started screen's result comes back through
 * PurchaseActivityBase.onActivityResult.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.api.ApiClient;
import com.norratro.api.ApiResponse;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * コインの購入画面です。コインの一覧から選び、決済方法を選ぶと、Google Play なら InAppBillingV3Activity、
 * Amazon ("D") なら AmazonIAPV2Activity、それ以外は WebPurchaseActivity で買います。
 */
public class ChargeCoinActivity extends PurchaseActivityBase {
	private JSONObject coin;

	@Override
	public String getPageName() {
		return "purchase/chargeCoin";
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (!initialize(bundle)) {
			finish();
			return;
		}
		// String.valueOf turns a missing extra into the text "null" instead of passing null on.
		final String itemCode = String.valueOf(getIntent().getStringExtra("itemCode"));
		request(new Callable<ApiResponse>() {
			public ApiResponse call() {
				return ApiClient.getCoinList(getApplicationContext(), getAccessToken(), itemCode, "1");
			}
		});
	}

	@Override
	void onResponse(ApiResponse response) {
		// The options answer is recognized by its API name; any other good answer is read as the
		// coin list.
		if ("purchaseOption".equals(response.getApiName())) {
			chooseOption(rows(response, "options"));
			return;
		}
		final JSONArray coins = rows(response, "coins");
		String[] labels = new String[coins.length()];
		for (int i = 0; i < labels.length; i++) {
			JSONObject row = coins.optJSONObject(i);
			// A row that lacks coinQuantity or price shows 0 in that place.
			labels[i] = getString(StringIds.purchaseCoinRow, row.optInt("coinQuantity"), row.optInt("price"));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept in a field because the options dialog's click listener reads it after the
				// second answer arrives.
				coin = coins.optJSONObject(position);
				request(new Callable<ApiResponse>() {
					public ApiResponse call() {
						return ApiClient.getPurchaseOption(getApplicationContext(), getAccessToken());
					}
				});
			}
		});
		String balance = getIntent().getStringExtra("coinBalance");
		if (balance != null) {
			setTitle(getString(StringIds.purchaseCoinBalance, balance));
		}
		setContentView(list);
	}

	/** The user picks how to pay for the chosen coins. */
	private void chooseOption(final JSONArray options) {
		String[] names = new String[options.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = options.optJSONObject(i).optString("name");
		}
		new AlertDialog.Builder(this).setTitle(StringIds.purchaseOptionTitle).setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String type = options.optJSONObject(which).optString("settlementType");
				// "8" selects InAppBillingV3Activity and "D" selects AmazonIAPV2Activity; any
				// other type, including an empty one, goes to WebPurchaseActivity.
				String screen = "8".equals(type) ? "InAppBillingV3Activity" : "D".equals(type) ? "AmazonIAPV2Activity" : "WebPurchaseActivity";
				// Copying the intent keeps every incoming extra, such as accessToken, for the next
				// screen's initialize.
				Intent charge = new Intent(getIntent()).setClassName(ChargeCoinActivity.this, "com.norratro.purchase." + screen);
				// coinId goes as an int and coinQuantity as a String, e.g. "100".
				charge.putExtra("coinId", coin.optInt("coinId")).putExtra("settlementType", type)
						.putExtra("coinQuantity", String.valueOf(coin.optInt("coinQuantity")));
				startActivityForResult(charge, 0);
			}
		}).show();
	}
}
