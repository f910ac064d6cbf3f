// Stand-in for the web runtime's page: it receives the callbacks that JSUtil hands it.
package io.dcloud.common.DHInterface;

public interface IWebview {
	/** Delivers one reply for the page's callback id; status is JSUtil.OK or JSUtil.ERROR. */
	void receiveCallback(String callbackId, String message, int status, boolean isJson, boolean keepCallback);
}
