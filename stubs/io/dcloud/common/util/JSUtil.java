// Stand-in for the web runtime's script bridge: it hands each reply to the page's IWebview.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

public final class JSUtil {
	public static final int OK = 1;
	public static final int ERROR = 2;

	private JSUtil() {}

	public static void execCallback(IWebview webview, String callbackId, String message, int status,
			boolean isJson, boolean keepCallback) {
		webview.receiveCallback(callbackId, message, status, isJson, keepCallback);
	}
}
