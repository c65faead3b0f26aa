/*
 * Gives the ExpansionFile download and run()'s bundled-body branch write access to a RoDownloader:
 * each method reads or writes the owner's fields directly, except setError(), which calls the
 * owner so status also becomes 4.
 */
package com.galsanix.vividruntime.launcher;

/**
 * RoDownloaderCallback.
 */
final class RoDownloaderCallback implements DownloadCallback {

	/** ベースインスタンス. */
	final RoDownloader owner;

	/**
	 * コンストラクタ.
	 * 
	 * @param owner ベースインスタンス
	 */
	RoDownloaderCallback(RoDownloader owner) {
		this.owner = owner;
	}

	@Override
	public final int getStatus() {
		return owner.status;
	}

	@Override
	public final void setError(int error) {
		owner.setError(error);
	}

	@Override
	public final int getRequiredVersion() {
		// Parses buildNum as an int, or returns -1 if it is not an integer; for example, 12a gives
		// -1.
		int version = -1;
		try {
			version = Integer.parseInt(owner.buildNum);
		} catch (Exception e) {
		}
		return version;
	}

	@Override
	public final void setFilePath(String filePath) {
		owner.filePath = filePath;
	}

	@Override
	public final void setSize(int size) {
		owner.size = size;
	}

	@Override
	public final void setDownloaded(int downloaded) {
		owner.downloaded = downloaded;
	}

	@Override
	public final void setStatus(int status) {
		owner.status = status;
	}
}
