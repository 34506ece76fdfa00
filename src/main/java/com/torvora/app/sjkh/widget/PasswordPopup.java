/*
 * Full-screen abstract popup that collects a password through a PassGuardEdit instead of the
 * system keyboard. The constructor chooses the keys, inflates the layout and configures the edit.
 * The confirm button hands the edit's two outputs to the subclass's onPasswordInput and dismisses;
 * cancel only dismisses. The native PassGuard library is loaded when the class loads, before any
 * instance exists.
 */
package com.torvora.app.sjkh.widget;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import cn.landania.passguard.PassGuardEdit;

import com.torvora.app.sjkh.AppResources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 密码弹出窗
 * 
 */
public abstract class PasswordPopup extends PopupWindow {
	private View contentView;
	private Context context;
	private PassGuardEdit passEdit;
	private View sureButton;
	private View cancelButton;
	static{
    	// Runs once at class load; if the library cannot load, an UnsatisfiedLinkError prevents
    	// any popup from being created.
    	System.loadLibrary("PassGuard");
    }

	/**
	 * Default key, kept when the constructor's publicKey is null or empty.
	 */
	private String publicKey = "30818702818100B9800F6965ECCDD3621E2DF19"
			+ "74FEDF8B8BFCD5ECF58155DCB279CAA8F8838480B6DFC973752CC678C2A291A7999"
			+ "27C08CCD7CB31218DB8B3A5A675C4E83B997F7D0479C3692DD53D52B52C61ECEE4708"
			+ "B1C0F2199001DD298A52BBF5750EDED9F03CA05B19E295D84CFB1798E084458E97"
			+ "2A506F6629C4B22509713B9C72F5F020103";
	private String cipherKey = "CIPHER_KEY_PLACEHOLDER";

	public PasswordPopup(Context context, String cipherKey, String publicKey) {
		super(context);
		this.context = context;
		// Null or empty arguments keep the field defaults; the keys must be settled before
		// initView, which passes them to the edit.
		if (cipherKey != null && !"".equals(cipherKey)) {
			this.cipherKey = cipherKey;
		}
		if (publicKey != null && !"".equals(publicKey)) {
			this.publicKey = publicKey;
		}
		// initView must run first because it creates the contentView that setContentView installs.
		initView();
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);// true点击返回键能够起作用
		setAnimationStyle(AppResources.Style.PopupAnimation);

	}

	private void initView() {
		// 加载密码输入的布局文件
		contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(AppResources.Layout.pass_guard_window,null);

		sureButton = contentView.findViewById(AppResources.Id.passSure);
		cancelButton = contentView.findViewById(AppResources.Id.passCancel);
		
		passEdit = (PassGuardEdit) contentView.findViewById(AppResources.Id.passEdit);
		disableSystemKeyboard();
		passEdit.setEncrypt(true);
		passEdit.setButtonPress(true);
		// A length of 8 matches the upper bound of the match regex {6,8}; the input regex admits
		// only ASCII letters and digits per character.
		passEdit.setMaxLength(8);
		passEdit.setPublicKey(publicKey);
		passEdit.setCipherKey(cipherKey);
		passEdit.setInputRegex("[0-9a-zA-Z]");
		passEdit.setMatchRegex("[0-9a-zA-Z]{6,8}");
		passEdit.useNumberPad(true);
		// Keyboard initialisation runs after the keys, limits and regexes have been set on the
		// edit.
		passEdit.initPassGuardKeyBoard();
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getOutput1 and getOutput2 are passed in that order to onPasswordInput, and the
				// popup is dismissed only after the callback returns.
				String input1 = passEdit.getOutput1();
				String input2 = passEdit.getOutput2();
				onPasswordInput(input1, input2);
				dismiss();
			}
		});

	}
	
	@SuppressWarnings("all")
	private void disableSystemKeyboard(){
		// API 16 and above use setShowSoftInputOnFocus, and API 14–15 use
		// setSoftInputShownOnFocus. Older versions fall back to setInputType(0) so focusing the
		// edit does not open the system keyboard.
		int sdk = Build.VERSION.SDK_INT;
		String methodName = null;
		if(sdk >= Build.VERSION_CODES.JELLY_BEAN){
			methodName = "setShowSoftInputOnFocus";
		}else if(sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			methodName = "setSoftInputShownOnFocus";
		}
		if(methodName==null){
			// 旧版本没有对应方法，直接屏蔽系统软键盘的输入类型
			passEdit.setInputType(0);
		}else{
			try {
				// getMethod finds only public methods. When the method is absent, input type 0 is
				// the fallback; other reflection failures are only printed, leaving the system
				// keyboard behaviour unchanged.
				Method setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(passEdit,false);
			} catch (NoSuchMethodException e) {
				passEdit.setInputType(0);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called from the confirm button with the edit's first and second outputs; the popup is
	 * dismissed after this returns.
	 */
	protected abstract void onPasswordInput(String encryptedPassword, String aesKey);
}
