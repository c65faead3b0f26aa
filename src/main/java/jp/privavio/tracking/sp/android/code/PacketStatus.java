/*
 * Two states, active and stop, for whether data sending is running.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * データ送信の状態です。
 */
public enum PacketStatus {
	active,
	stop;
}
