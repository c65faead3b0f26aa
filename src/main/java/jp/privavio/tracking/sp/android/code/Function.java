/*
 * Seven REST functions, written in lower case so that name() can be used exactly as declared.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * REST の機能です。name() がパスになります。
 */
public enum Function {
	track,
	event,
	course,
	order,
	status,
	virgin,
	referrer;
}
