// Stand-in for the video SDK's recording/snapshot event interface (outside code, written from its callers).
package com.bairuitech.anychat;

public interface AnyChatRecordEvent {
	void OnAnyChatRecordEvent(int dwUserId, int dwRecordType, String fileName, int dwElapse, int dwFlags,
			int dwParam, String userStr);

	void OnAnyChatSnapShotEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwFlags, int dwParam,
			String lpUserStr);
}
