/*
 * Shows a dialog with a title, three editable fields that each have a prefix label, and confirm
 * and cancel buttons. The constructor loads the layout and stores each view in a field. Callers
 * then use the setters to fill in text, hints and labels, and read the input back with the
 * getters. The class attaches no click listeners itself, so the buttons do nothing until
 * confirmOnClickListener and cancelOnClickListener are called. setTipsWarning turns one prefix
 * label red after resetting all three to black.
 */
package com.ixrerex.sportdv.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrerex.sportdv.R;

public class SetMultiTxtDialog extends Dialog {
	/**
	 * Kept only to look up colour resources in clearTipsWarning and setTipsWarning.
	 */
	private Context context = null;
	private TextView tv_title = null;
	private EditText tv_content1 = null;
	private TextView tv_prefix1 = null;
	private EditText tv_content2 = null;
	private TextView tv_prefix2 = null;
	private EditText tv_content3 = null;
	private TextView tv_prefix3 = null;
	private Button btn_confirm = null;
	private Button btn_cancel = null;


	/**
	 * 自定义控件<br />
	 */
	public SetMultiTxtDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		// Runs after super so that the window exists; every view field is set before the
		// constructor returns.
		initView();
	}



	/**
	 * 自定义布局
	 */
	private void initView() {
		// This must come before the findViewById calls, because those look views up in this
		// layout. Without it they return null.
		setContentView(R.layout.layout_setmultitxtdialog);

		// If the layout lacks one of these ids, that field stays null and the matching setter or
		// getter throws a NullPointerException.
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_content1 = (EditText) this.findViewById(R.id.tv_content1);
		tv_prefix1 = (TextView) this.findViewById(R.id.tv_prefix1);
		tv_content2 = (EditText) this.findViewById(R.id.tv_content2);
		tv_prefix2 = (TextView) this.findViewById(R.id.tv_prefix2);
		tv_content3 = (EditText) this.findViewById(R.id.tv_content3);
		tv_prefix3 = (TextView) this.findViewById(R.id.tv_prefix3);
		btn_confirm = (Button) this.findViewById(R.id.btn_confirm);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);

		// 获取窗口对象及参数对象
		Window dialogWindow = getWindow();  
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();  

		// 设置窗口对象的显示位置
		dialogWindow.setGravity(Gravity.CENTER);



		// 将属性设置给窗口  
		onWindowAttributesChanged(lp);
	}



	/**
	 * 设置内容文本
	 */
	public void setContentTxt1(String content){
		// Replaces whatever the user has typed in field 1.
		tv_content1.setText(content);
	}
	public void setContentTxt2(String content){
		tv_content2.setText(content);
	}
	public void setContentTxt3(String content){
		tv_content3.setText(content);
	}
	/**
	 * The hint shows only while field 1 is empty.
	 */
	public void setHintTxt1(String hint){
		tv_content1.setHint(hint);
	}
	public void setHintTxt2(String hint){
		tv_content2.setHint(hint);
	}
	public void setHintTxt3(String hint){
		tv_content3.setHint(hint);
	}
	/**
	 * 设置标题文本
	 */
	public void setTitleTxt(String title){
		tv_title.setText(title);
	}
	/**
	 * 设置"确定"按钮文本
	 */
	public void setConfirmText(String confirm){
		btn_confirm.setText(confirm);
	}
	/**
	 * 设置"取消"按钮文本
	 */
	public void setCancelText(String cancel){
		btn_cancel.setText(cancel);
	}
	/**
	 * 设置参数1的前缀提示文本
	 */
	public void setPrefixContent1(String contentPrefix){
		tv_prefix1.setText(contentPrefix);
	}
	/**
	 * 设置参数2的前缀提示文本
	 */
	public void setPrefixContent2(String contentPrefix){
		tv_prefix2.setText(contentPrefix);
	}
	/**
	 * 设置参数3的前缀提示文本
	 */
	public void setPrefixContent3(String contentPrefix){
		tv_prefix3.setText(contentPrefix);
	}
	/**
	 * 清除提示报警
	 */
	public void clearTipsWarning(){
		// Resets all three labels to black, so any earlier warning is cleared.
		tv_prefix1.setTextColor(context.getResources().getColor(R.color.black));
		tv_prefix2.setTextColor(context.getResources().getColor(R.color.black));
		tv_prefix3.setTextColor(context.getResources().getColor(R.color.black));
	}
	/**
	 * 将对应参数的前缀提示文本标红报警
	 */
	public void setTipsWarning(int position){
		// Clearing first keeps at most one label red. For example, setTipsWarning(2) leaves labels
		// 1 and 3 black and turns label 2 red, while setTipsWarning(0) or setTipsWarning(4) leaves
		// all three black.
		clearTipsWarning();
		if(position == 1)
			tv_prefix1.setTextColor(context.getResources().getColor(R.color.red_warning));
		else if(position == 2)
			tv_prefix2.setTextColor(context.getResources().getColor(R.color.red_warning));
		else if(position == 3)
			tv_prefix3.setTextColor(context.getResources().getColor(R.color.red_warning));
	}
	/**
	 * 设置"取消"按钮的响应事件
	 */
	public void cancelOnClickListener(View.OnClickListener on_listener){
		// Replaces any listener set earlier on the cancel button.
		btn_cancel.setOnClickListener(on_listener);
	}
	/**
	 * 设置"确定"按钮的响应事件
	 */
	public void confirmOnClickListener(View.OnClickListener on_listener){
		btn_confirm.setOnClickListener(on_listener);
	}
	/**
	 * 获取参数输入框1的输入文本
	 */
	public String getContentTxt1(){
		// Returns the text exactly as typed, without trimming, and an empty string when nothing
		// was entered.
		return tv_content1.getText().toString();
	}
	/**
	 * 获取参数输入框2的输入文本
	 */
	public String getContentTxt2(){
		return tv_content2.getText().toString();
	}
	/**
	 * 获取参数输入框3的输入文本
	 */
	public String getContentTxt3(){
		return tv_content3.getText().toString();
	}
}
