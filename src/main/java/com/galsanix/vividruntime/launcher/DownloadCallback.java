package com.galsanix.vividruntime.launcher;

/**
 * 本体のダウンロードを別の手段(拡張ファイルなど)に任せるときに渡す、RoDownloader の状態の窓口です。
 */
public interface DownloadCallback {
	int getStatus();

	void setError(int error);

	/** The build number the RO asks for, -1 when it is not a number. */
	int getRequiredVersion();

	void setFilePath(String filePath);

	void setSize(int size);

	void setDownloaded(int downloaded);

	void setStatus(int status);
}
