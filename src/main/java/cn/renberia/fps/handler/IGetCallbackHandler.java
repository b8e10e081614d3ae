/*
 * Callbacks for a get: handleSuccess or handleFailure, neither taking arguments.
 */
package cn.renberia.fps.handler;

public interface IGetCallbackHandler {
	void handleSuccess();

	void handleFailure();
}
