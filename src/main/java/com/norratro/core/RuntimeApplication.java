/*
 * Runs at process start and connects the shared singletons to the application, beginning with the
 * storage folder.
 */
package com.norratro.core;

import android.app.Application;
import android.webkit.CookieSyncManager;

import com.galsanix.vividruntime.launcher.RuntimeInfo;
import com.galsanix.vividruntime.settings.UserSettings;
import com.norratro.alarm.GlobalIdStore;
import com.norratro.utils.service.ServiceHelper;
import com.norratro.utils.service.SignedParams;

/**
 * アプリ起動時に一度だけ行う初期化です。
 */
public class RuntimeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// AppConfig.getDataPath puts this folder in front of every data path, so it is set before
		// the other initializers run.
		StoragePaths.baseDir = getFilesDir().getAbsolutePath() + "/";
		ResourceResolver.getInstance().setContext(this);
		SignedParams.setContext(this);
		CookieSyncManager.createInstance(this);
		UserSettings.getInstance().init(this);
		RuntimeInfo.getInstance().init(this);
		GlobalIdStore.init(this);
		ServiceHelper.initialize(this);
	}
}
