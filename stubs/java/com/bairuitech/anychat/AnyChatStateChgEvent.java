// Stand-in for the video SDK's user state event interface (outside code, written from its callers).
package com.bairuitech.anychat;

public interface AnyChatStateChgEvent {
	void OnAnyChatMicStateChgMessage(int dwUserId, boolean bMicState);

	void OnAnyChatCameraStateChgMessage(int dwUserId, int dwState);

	void OnAnyChatChatModeChgMessage(int dwUserId, boolean bChatMode);

	void OnAnyChatActiveStateChgMessage(int dwUserId, int dwState);

	void OnAnyChatP2PConnectStateMessage(int dwUserId, int dwState);
}
