/*
 * Six event kinds: start, custom, three course changes and item orders.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * 送信するイベントの種類です。name() が送信値です。
 */
public enum EventType {
	start,
	custom,
	courseAdd,
	courseChange,
	courseRemove,
	itemOrder;
}
