/*
 * Shows a two-button consent dialog, at most once. Status decides whether the dialog is due, and
 * ButtonItem supplies the title, description and labels from metadata. Each button writes the
 * user's answer into the SDK preferences. The positive button stores consent and starts tracking
 * through PrivaVioConnector with the given interceptor, while the negative button stores refusal.
 * Both buttons set showedDialog to false, so later calls skip the dialog.
 */
package jp.privavio.tracking.sp.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.privavio.tracking.sp.android.BrowserInterceptor;
import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * ボタンで構成するGMOMarsのダイアログ.
 */
public class ButtonDialog extends AbstractDialog {
	
	/**
	 * {@inheritDoc}
	 */
    public final void show( final Activity activity, final BrowserInterceptor browserInterceptor ) {
        try {
            // 到達しない送出 (catch節を有効にするため)
            if ( false ) {
                throw (PackageManager.NameNotFoundException) null;
            }
            final Context applicationContext = activity.getApplicationContext();
            // Fetched before the dialog is built and captured by both click listeners, which write
            // to it only after the user answers.
            final SharedPreferences sharedPreferences = MetaDataProxy.getPreferences( applicationContext );

            // 表示の有りや無しの確認
            if ( Status.getInstance( applicationContext ).isShowDialog() ) {
                final ButtonItem buttonDialogItem = new ButtonItem( applicationContext );

                // GMOMarsのデータ送信のポップアップ
                AlertDialog.Builder builder = new AlertDialog.Builder( activity );
                builder.setTitle(buttonDialogItem.getTitle());

                LinearLayout linearLayout = new LinearLayout( activity );
                linearLayout.setOrientation( LinearLayout.VERTICAL );

                TextView textView = new TextView( activity );
                textView.setText( buttonDialogItem.getDescription());
                textView.setPadding( 10, 1, 10, 1 );
                textView.setTextColor(Color.WHITE);
                textView.setTextSize((float) 17);
                linearLayout.addView( textView );

                builder.setView( linearLayout );

                builder.setPositiveButton(buttonDialogItem.getPositiveButtonName(), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // Committed before sendData and tracking, so the one-time flag is already
                        // stored even if the later steps throw.
                        sharedPreferences.edit().putBoolean( "showedDialog", false ).commit(); // ダイアログの表示は一度限り

                        // GMOMarsに接続
                        sharedPreferences.edit().putBoolean( "sendData", true ).commit(); // データ送信可能
                        // Runs only after sendData has been committed as true, so the stored state
                        // already says sending is allowed when tracking starts.
                        PrivaVioConnector.track( applicationContext , browserInterceptor );

                    }
                });
                builder.setNegativeButton(buttonDialogItem.getNegativeButtonName(), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // The refusal path also clears the display flag, so declining is just as
                        // final as accepting and the dialog is not offered again.
                        sharedPreferences.edit().putBoolean( "showedDialog", false ).commit(); // ダイアログの表示は一度限り
                        sharedPreferences.edit().putBoolean( "sendData", false ).commit(); // データ送信不可
                    }
                });

                // Builds and displays in one call and returns at once; the answer arrives later
                // through the listeners above.
                builder.show();
            }

        } catch( final PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
    }
}
