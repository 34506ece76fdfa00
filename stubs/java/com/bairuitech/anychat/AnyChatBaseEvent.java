// Stand-in for the video SDK's connection/login/room event interface (outside code, written from its callers).
package com.bairuitech.anychat;

public interface AnyChatBaseEvent {
	void OnAnyChatConnectMessage(boolean bSuccess);

	void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode);

	void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode);

	void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId);

	void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter);

	void OnAnyChatLinkCloseMessage(int dwErrorCode);
}
