/*
 * Implements PassGuardCallBack by editing the board's EditText directly: insertion, deletion,
 * masking and cursor moves read the current selection and rewrite the text around it, with start
 * taken as the smaller end. The show and hide actions do nothing.
 */
package cn.landania.passguard;

final class EditTextCallBack implements PassGuardCallBack {

	private PassGuardKeyBoard board =null;
	
	EditTextCallBack(PassGuardKeyBoard pgb){
		board = pgb;
	}
	
	@Override
	public void addText(String text) {
		if(text == null){
			return;
		}
		CharSequence orgText = board.editText.getText();
		if(orgText == null){
			return;
		}
		if(orgText.length() > 0){
			
			// Selection ends can be reversed when the anchor is after the cursor, so the smaller
			// one is used as start; for example, selection 5..2 gives start 2 and end 5.
			int start =board.editText.getSelectionStart()<board.editText.getSelectionEnd()?board.editText.getSelectionStart():board.editText.getSelectionEnd();
			
			int end = board.editText.getSelectionStart()<board.editText.getSelectionEnd()?board.editText.getSelectionEnd():board.editText.getSelectionStart();
			
			board.editText.setText("");
			
			// The selected range is replaced by the new text; for example, "abcd" with selection
			// 1..3 and text "X" becomes "aXd".
			board.editText.append(orgText.subSequence(0, start)+ text + orgText.subSequence(end, orgText.length()));
			
			// The cursor is placed one past start, which is just after the inserted text when that
			// text is a single character.
			board.editText.setSelection(start+1);
			
		}else{
			board.editText.append(text);
		}
	}

	@Override
	public void backsapce() {
		
		int start =board.editText.getSelectionStart()<board.editText.getSelectionEnd()?board.editText.getSelectionStart():board.editText.getSelectionEnd();
		
		int end = board.editText.getSelectionStart()<board.editText.getSelectionEnd()?board.editText.getSelectionEnd():board.editText.getSelectionStart();
		
		// A collapsed cursor at position 0 has nothing to its left to delete.
		if(start==0 && start==end){
			return;
		}
		CharSequence orgText = board.editText.getText();
		if(orgText == null){
			return;
		}
		if(orgText.length() > 0){
			board.editText.setText("");
			// With a selection, only the selected range is removed and the cursor goes to its
			// start.
			if(start!=end){
				board.editText.append(orgText.subSequence(0, start));
				board.editText.append(orgText.subSequence(end, orgText.length()));
				board.editText.setSelection(start);
			}else{
				// With no selection, the one character before the cursor is removed; for example,
				// "abcd" with the cursor at 2 becomes "acd" with the cursor at 1.
				board.editText.append(orgText.subSequence(0, start-1));
				board.editText.append(orgText.subSequence(end, orgText.length()));
				board.editText.setSelection(start-1);
			}
		}
	}

	@Override
	public void clear() {
		board.editText.setText("");
	}

	@Override
	public void hideAction() {
	}

	@Override
	public void showAction() {
	}

	@Override
	public void replaceText() {
		// Masking keeps the length and the selection but replaces every character with '*'.
		int length = board.editText.length();
		int start = board.editText.getSelectionStart();
		int end = board.editText.getSelectionEnd();
		board.editText.setText("");
		int i=0;
		while(i!=length){
			board.editText.append("*");
			i++;
		}
		board.editText.setSelection(start, end);
	}

	@Override
	public String getEditText() {
		return board.editText.getText().toString();
	}
	
	@Override
	public int getStartSelection(){
		return (board.editText.getSelectionStart()<board.editText.getSelectionEnd()?board.editText.getSelectionStart():board.editText.getSelectionEnd());
	}
	
	@Override
	public int getEndSelection(){
		return (board.editText.getSelectionStart()<board.editText.getSelectionEnd()?board.editText.getSelectionEnd():board.editText.getSelectionStart());
	}

	@Override
	public void setCursorSelection(int start, int end) {
		board.editText.setSelection(start,end);
	}

	@Override
	public void setCursorSelection(int index) {
		board.editText.setSelection(index);
	}

	@Override
	public void moveSelectionLeft() {
		// Moving left starts from the selection start and moving right from its end, so any
		// selection collapses to a single cursor.
		int index = board.editText.getSelectionStart();
		if(index>0){
			board.editText.setSelection(index-1);
		}
	}

	@Override
	public void moveSelectionRight() {
		int index = board.editText.getSelectionEnd();
		if(index<board.editText.length()){
			board.editText.setSelection(index+1);
		}
	}


}
