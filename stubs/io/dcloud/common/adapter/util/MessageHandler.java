// Stand-in for the web runtime's message handler; only the callback interface is used.
package io.dcloud.common.adapter.util;

public final class MessageHandler {
	private MessageHandler() {}

	public interface IMessages {
		void execute(Object message);
	}
}
