package com.norratro.purchase.billing;

public interface PurchaseView {
	/**
	 * ProgressDialogを表示します.
	 */
	public void showProgress();

	/**
	 * 表示すべきダイアログをイベントとして通知します.
	 *
	 * @param dialogId 表示しなければいけないダイアログID
	 * @see com.norratro.purchase.billing.ErrorDialogId
	 */
	public void showDialog(ErrorDialogId dialogId);

	/**
	 * 決済処理の結果を通知します.
	 *
	 * @param screen 決済結果
	 * @see com.norratro.purchase.billing.BillingResult2
	 */
	public void showScreen(BillingResult2 screen);

	/**
	 * アプリにメッセージを通知します
	 *
	 * @param status          状態
	 * @param messageForDebug 説明文
	 */
	public void showMessage(String status, String messageForDebug);

	/**
	 * ProgressDialogを隠します
	 */
	public void hideProgress();
}
