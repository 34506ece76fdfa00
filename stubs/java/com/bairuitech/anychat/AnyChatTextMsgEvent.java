// Stand-in for the video SDK's text message event interface (outside code, written from its callers).
package com.bairuitech.anychat;

public interface AnyChatTextMsgEvent {
	void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid, boolean bSecret, String message);
}
