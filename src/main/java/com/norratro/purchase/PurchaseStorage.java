package com.norratro.purchase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 購入処理の記録(プリファレンス)です。Web購入による残高の更新、リカバリーの開始・購入・復旧の時刻を残します。
 */
public final class PurchaseStorage {
	private static final String NAME = "purchase";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** The amount a settlement key names ("G120" gives 120); 0 when it names none. */
	public static int getSettlementCode(String settlementKey) {
		try {
			return Integer.parseInt(settlementKey.replaceAll("[^0-9]", ""));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Notes that a web purchase has just brought the user's balance up to date, so the next
	 * recovery pass does not report it again.
	 */
	public static void refresh(Context context) {
		preferences(context).edit().putString("purchases", "refreshed:" + System.currentTimeMillis()).commit();
	}

	/** The purchases noted by refresh since the last call ("" when none); the note is taken. */
	public static synchronized String loadPurchases(Context context) {
		String purchases = preferences(context).getString("purchases", "");
		preferences(context).edit().remove("purchases").commit();
		return purchases;
	}

	/** The start of the process whose recovery pass ran last. */
	public static void saveStartTime(Context context, int startTime) {
		preferences(context).edit().putInt("startTime", startTime).commit();
	}

	public static void recordPurchaseTime(Context context, int purchaseTime) {
		preferences(context).edit().putInt("purchaseTime", purchaseTime).commit();
	}

	/** When a recovery pass of the process found purchases to recover. */
	public static void recordRecoveryTime(Context context, int startTime, long now) {
		preferences(context).edit().putInt("recoveryStart", startTime).putLong("recoveryTime", now).commit();
	}
}
