/*
 * Install-referrer actions built on Virgin: opening the browser when the referrer matches,
 * recording that in OPEN_FLG, and sending the referrer request through Rest.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;

import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class ReceiverVirgin extends Virgin {

	public final void openBrowser(final Context context) {
		if ( equalsOfBlowser(context, Browser.referrer) ) {
			// The flag is saved only after the browser opens, and it also makes PrivaVioConnector
			// skip its hidden page.
			super.openBrowserVirgin(context);

			/** ブラウザ起動済みフラグを保存 */
			MetaDataProxy.getPreferences(context)
			.edit()
			.putBoolean(PrivaVioConnector.OPEN_FLG, true)
			.commit();
		}
	}
	
	public final void sendReferrer(final Context context) {
		new Rest(context).send(createReferenceForReferrer(context));
	}
}
