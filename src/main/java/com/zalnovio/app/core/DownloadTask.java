package com.zalnovio.app.core;

import java.io.File;

/**
 * Downloads of the app go into one folder, set at start-up.
 */
public class DownloadTask {

	private static File sDownloadFolder;

	/**
	 * Stores the folder; it may not exist yet.
	 */
	public static void setDownloadFolder(File folder) {
		sDownloadFolder = folder;
	}
}
