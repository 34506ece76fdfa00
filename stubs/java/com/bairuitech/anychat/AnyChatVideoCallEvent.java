// Stand-in for the video SDK's video call event interface (outside code, written from its callers).
package com.bairuitech.anychat;

public interface AnyChatVideoCallEvent {
	void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode, int dwFlags, int dwParam,
			String userStr);
}
