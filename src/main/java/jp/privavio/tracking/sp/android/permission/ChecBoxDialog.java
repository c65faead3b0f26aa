/*
 * Shows a one-button consent dialog with a checkbox that lets the user opt out, where checking the
 * box means refusing data sending. The checkbox listener records its state in the selection field.
 * The button's click listener reads that field and either stores refusal, or stores consent and
 * starts tracking through PrivaVioConnector. Like the button variant, the dialog shows only when
 * Status allows it, and it clears showedDialog once answered.
 */
package jp.privavio.tracking.sp.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.privavio.tracking.sp.android.BrowserInterceptor;
import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * チェックボックスを使用するGMOMarsダイアログ.
 */
public class ChecBoxDialog extends AbstractDialog {
    
    /**
     * 選択状況.
     */
    boolean selection = false;

    /**
     * {@inheritDoc}
     */
    public final void show(final Activity activity, final BrowserInterceptor browserInterceptor) {
        try {
            // 到達しない送出 (catch節を有効にするため)
            if (false) {
                throw (PackageManager.NameNotFoundException) null;
            }
            final Context applicationContext = activity.getApplicationContext();
            // Captured by the click listener below, which writes both flags into it when the
            // button is pressed.
            final SharedPreferences sharedPreferences = MetaDataProxy.getPreferences(applicationContext);

            // 表示の有りや無しの確認
            if (Status.getInstance(applicationContext).isShowDialog()) {
                final ChecBoxItem chekcBoxItem = new ChecBoxItem(applicationContext);

                // GMOMarsのデータ送信のポップアップ
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(chekcBoxItem.getTitle());

                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(activity);
                textView.setText(chekcBoxItem.getDescription());
                textView.setPadding(10, 1, 10, 1);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize((float) 17);
                linearLayout.addView(textView);

                // A new CheckBox starts unchecked, matching selection's initial false, so pressing
                // the button without touching the box counts as consent.
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(chekcBoxItem.getDenySelection());
                checkBox.setTextSize((float) 16);
                checkBox.setTextColor(Color.WHITE);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A local captured by the anonymous listener could not be reassigned, so
                        // the state lives in the instance field that the click listener also
                        // reads.
                        selection = isChecked;
                    }
                });
                linearLayout.addView(checkBox);

                builder.setView(linearLayout);

                // This is the only button; closing the dialog any other way runs no listener, so
                // showedDialog keeps its value and the dialog can appear again on a later call.
                builder.setPositiveButton(chekcBoxItem.getPositiveButtonName(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug("DenySelection", String.valueOf(selection));

                                // ダイアログの表示は一度限り
                                sharedPreferences.edit().putBoolean("showedDialog", false).commit();

                                // Checked box means deny: sendData is stored as false and no
                                // tracking call is made.
                                if (selection) {
                                    sharedPreferences.edit().putBoolean("sendData", false).commit(); // データ送信不可
                                } else {
                                    // GMOMarsに接続
                                    sharedPreferences.edit().putBoolean("sendData", true).commit(); // データ送信可能
                                    // Tracking starts only on this unchecked path, after sendData
                                    // has been committed as true.
                                    PrivaVioConnector.track(applicationContext, browserInterceptor);
                                }
                            }
                        });

                // Returns immediately; the selection is read only when the button is pressed.
                builder.show();
            }

        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
