package com.zalnovio.app.core;

import java.io.File;

/**
 * Downloads of the app go into one folder, set at start-up; no download reads it yet, so it is not kept.
 */
public class DownloadTask {

	/**
	 * The folder argument is not stored, so this call has no effect.
	 */
	public static void setDownloadFolder(File folder) {
	}
}
