/*
 * Callbacks for a put; success receives the stored file's id and hashes.
 */
package cn.renberia.fps.handler;

import cn.renberia.common.FileHashInfo;

public interface IPutCallbackHandler {
	void handleSuccess(FileHashInfo fileHashInfo);

	void handleFailure();
}
