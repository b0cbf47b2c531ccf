/*
 * A two-button confirmation dialog whose title, message, button labels and button listeners are
 * all set by the caller after construction. The constructor inflates the layout and looks up the
 * views, so the setters can be called at once; a button click runs only the listener given for it.
 */
package com.ixrerex.sportdv.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixrerex.sportdv.R;

/**
 * Dialog with a title, a message and confirm/cancel buttons, with the method names of
 * SetMultiTxtDialog. The listeners must dismiss it.
 */
public class ConfirmDialog extends Dialog {
	private TextView tv_title = null;
	private TextView tv_content = null;
	private Button btn_confirm = null;
	private Button btn_cancel = null;

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
		initView();
	}

	private void initView() {
		// The layout has to be set before the findViewById calls, or they find no views.
		setContentView(R.layout.layout_confirmdialog);

		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_content = (TextView) this.findViewById(R.id.tv_content);
		btn_confirm = (Button) this.findViewById(R.id.btn_confirm);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);

		// Full screen width, centred.
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		dialogWindow.setGravity(Gravity.CENTER);

		// Applies the edited attributes to the window; lp was changed in place.
		onWindowAttributesChanged(lp);
	}

	public void setTitleTxt(String title){
		tv_title.setText(title);
	}

	public void setContentTxt(String content){
		tv_content.setText(content);
	}

	public void setConfirmText(String confirm){
		btn_confirm.setText(confirm);
	}

	public void setCancelText(String cancel){
		btn_cancel.setText(cancel);
	}

	/**
	 * A button given no listener does nothing when clicked.
	 */
	public void cancelOnClickListener(View.OnClickListener on_listener){
		btn_cancel.setOnClickListener(on_listener);
	}

	public void confirmOnClickListener(View.OnClickListener on_listener){
		btn_confirm.setOnClickListener(on_listener);
	}
}
