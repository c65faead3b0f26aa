/*
 * Two consent dialog kinds, named button and checkbox.
 */
package jp.privavio.tracking.sp.android.permission;

/**
 * 同意ダイアログの種類です。
 */
public enum DialogType {
	button,
	checkbox;
}
