// Stand-in for the video SDK's data transfer event interface (outside code, written from its callers).
package com.bairuitech.anychat;

public interface AnyChatTransDataEvent {
	void OnAnyChatTransFile(int dwUserid, String FileName, String TempFilePath, int dwFileLength, int wParam,
			int lParam, int dwTaskId);

	void OnAnyChatTransBuffer(int dwUserid, byte[] buf, int len);

	void OnAnyChatTransBufferEx(int dwUserid, byte[] buf, int len, int wParam, int lParam, int taskid);

	void OnAnyChatSDKFilterData(byte[] buf, int len);
}
