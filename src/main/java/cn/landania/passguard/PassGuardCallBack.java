/*
 * PassGuardEdit implements these methods by forwarding to an inner callback. PassGuardKeyBoard
 * calls them for every key press, and reads the text and selection before inserting.
 */
package cn.landania.passguard;

/**
 * The edits the keyboard makes to its field.
 */
public interface PassGuardCallBack {
	void addText(String text);

	void backsapce();

	void clear();

	void hideAction();

	void showAction();

	void replaceText();

	String getEditText();

	int getStartSelection();

	int getEndSelection();

	void setCursorSelection(int start, int end);

	void setCursorSelection(int index);

	void moveSelectionLeft();

	void moveSelectionRight();
}
