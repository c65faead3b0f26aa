/*
 * Lists the items the purchase API returns, optionally filtered, each with an icon from a folder
 * named in the intent, and opens ItemInfoActivity for the tapped one. codes and labels are filled
 * together, so one row position indexes both, and the adapter and click listener read codes by
 * that position.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.api.ApiClient;
import com.norratro.api.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ショップのアイテム一覧です。itemListJson (アイテムコードのJSON配列) があればその品だけを並べ、アイコンは iconDir の
 * "アイテムコード.png" です。選んだ品は ItemInfoActivity で買います。
 */
public class ItemListActivity extends PurchaseActivityBase {
	/** Whether the purchase screens show in the purchase theme. */
	static boolean useTheme = false;

	@Override
	public String getPageName() {
		return "purchase/itemList";
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (!initialize(bundle)) {
			finish();
			return;
		}
		request(new Callable<ApiResponse>() {
			public ApiResponse call() {
				return ApiClient.getItemList(getApplicationContext(), getAccessToken());
			}
		});
	}

	@Override
	void onResponse(ApiResponse response) {
		JSONArray items = rows(response, "items");
		String wanted = getIntent().getStringExtra("itemListJson");
		final List<String> codes = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			String code = item.optString("itemCode");
			// The filter is a substring test on the raw itemListJson text: code A is kept when "A"
			// with its quotes appears, so ["A","B"] keeps A and B but not AB. Without the extra
			// every item is kept.
			if (wanted == null || wanted.contains("\"" + code + "\"")) {
				codes.add(code);
				labels.add(getString(StringIds.purchaseItemRow, item.optString("name"), item.optInt("price")));
			}
		}
		final String iconDir = getIntent().getStringExtra("iconDir");
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// iconDir is used as given, so it needs its trailing slash; when the file cannot
				// be read the drawable is null and the row shows no icon.
				Drawable icon = Drawable.createFromPath(iconDir + codes.get(position) + ".png");
				row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Copying the intent carries itemListJson, iconDir and the shared extras on to the
				// next screen.
				Intent info = new Intent(getIntent()).setClass(ItemListActivity.this, ItemInfoActivity.class);
				startActivityForResult(info.putExtra("itemCode", codes.get(position)), 0);
			}
		});
		setContentView(list);
	}
}
