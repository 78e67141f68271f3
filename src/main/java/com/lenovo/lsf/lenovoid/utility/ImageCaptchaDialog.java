/*
 * Shows a captcha dialog in one of two modes and reports the user's choice through a
 * CaptchaListener. In mode 1 the user types a code next to a captcha image and can tap the image
 * to load a new one; confirm validates the code before passing it with captchaToken to onConfirm.
 * In mode 2 the captcha row is hidden and a message resource is shown, and confirm simply closes
 * the dialog. setMode and setCallback must be called before show2, because the mode is read only
 * when the dialog is built and clicks call the callback directly. dismiss lets the next show2
 * rebuild the dialog.
 */
package com.lenovo.lsf.lenovoid.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lsf.lenovoid.common.AppUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One listener handles the cancel button, the confirm button and the captcha image, telling them
 * apart by resource id when a click arrives.
 */
public class ImageCaptchaDialog implements View.OnClickListener{
	private AlertDialog dialog;
	Context context;
	EditText codeInput;
	ImageView captchaImage;
	TextView errorText;
	private TextView titleText;
	private TextView subtitleText;
	private LinearLayout typeLayout;
	private TextView cancelButton;
    private TextView confirmButton;
    /**
     * 1 builds the code-entry dialog and 2 the message-only one; show2 builds nothing for any
     * other value.
     */
    private int mode=1;
    /**
     * Name of a string resource, resolved by name in show2 and shown as the mode 2 subtitle.
     */
    private String messageKey;
    private String inputCode;
    private CaptchaListener callback; 
    /**
     * Shared by all three clickable views, so a fast click on one view also blocks a different
     * view.
     */
    private long lastClickTime;
    public ImageCaptchaDialog(Context context){
    	this.context=context;
    }
	@Override
	public void onClick(View v) {
		// ignore clicks that come within a second of the previous one
		long currentTime = System.currentTimeMillis();  
		// Example: clicks at 10,000 ms and 10,600 ms differ by 600, so the second is dropped and
		// lastClickTime stays 10,000; a third click at 11,100 passes.
		boolean isFastClick = ( Math.abs(currentTime - lastClickTime) < 1000);  
		if(!isFastClick){  
			lastClickTime =currentTime;  
		}else {
			return;
		}
        if(v.getId()==AppUtil.getIdentifier(context,"id","tv_cancel")){
           callback.onCancel();
        }else if(v.getId()==AppUtil.getIdentifier(context,"id","tv_confirm")){
        	// Without a network, confirm closes the dialog instead of leaving it open, which also
        	// resets mode to 1.
        	if(!AppUtil.isNetworkAvailable(context)){
        		AppUtil.notifyNoNetwork(context);
        		dismiss();
        		return;
        	}
			// Only a trimmed code of exactly 5 characters reaches onConfirm; "ab12" gets the
			// pattern error, and an empty field gets the empty error, with the field highlighted
			// and the dialog left open.
			if(mode==1){
        		boolean canCommit=true;
        		inputCode = codeInput.getText().toString().trim();
				if (inputCode.equals("")) {
					errorText.setText(AppUtil.getIdentifier(context, "string",
							"string_captcha_is_empty"));
					errorText.setVisibility(View.VISIBLE);
					codeInput.requestFocus();
					codeInput.setBackgroundResource(AppUtil.getIdentifier(context, "drawable",
							"edite_background_error"));
					canCommit=false;
				} else if (inputCode.length() != 5) {
					errorText.setText(AppUtil.getIdentifier(context, "string",
							"string_captcha_pattern_is_wrong"));
					errorText.setVisibility(View.VISIBLE);
					codeInput.requestFocus();
					codeInput.setBackgroundResource(AppUtil.getIdentifier(context, "drawable",
							"edite_background_error"));
					canCommit=false;
				}
				if(canCommit)
				  callback.onConfirm(captchaToken,inputCode);
        	}else if(mode==2){

        		// In mode 2 there is no input to check, so confirm only closes the dialog.
        		dismiss();
        	}
        }else if(v.getId()==AppUtil.getIdentifier(context,"id","iv_imag_virfycode")){

        	refreshCaptcha();
        }
	}
	
	 String captchaToken;
	 CaptchaImageTask captchaTask;



	private void refreshCaptcha(){
		if(!AppUtil.isNetworkAvailable(context)){
			int msgId=AppUtil.getIdentifier(context,"string","string_no_net_work");
			Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
			return;
		}
		// A task is started only while captchaTask is null; when it is non-null, further calls do
		// nothing.
		if(captchaTask==null){
			captchaTask =new CaptchaImageTask(this);
			captchaTask.execute();
		}
	}
	
		
	/**
	 * Does nothing while a dialog already exists, so repeated calls between dismisses never stack
	 * dialogs.
	 */
	public void show2(){
		if(dialog==null){
			AlertDialog.Builder builder;
		if(mode==1){
			builder = new AlertDialog.Builder(context);
			View view=View.inflate(context, AppUtil.getIdentifier(context, "layout", "imgcode_dialog"), null);
            builder.setView(view);
            codeInput=(EditText)view.findViewById(AppUtil.getIdentifier(context, "id", "et_image_code"));
			captchaImage=(ImageView)view.findViewById(AppUtil.getIdentifier(context, "id", "iv_imag_virfycode"));

			cancelButton=(TextView)view.findViewById(AppUtil.getIdentifier(context, "id", "tv_cancel"));
			confirmButton=(TextView)view.findViewById(AppUtil.getIdentifier(context, "id", "tv_confirm"));
			errorText = (TextView) view
					.findViewById(AppUtil.getIdentifier(context, "id", "tv_dialog_error"));
			cancelButton.setOnClickListener(this);
			confirmButton.setOnClickListener(this);
			captchaImage.setOnClickListener(this);
			// Any edit clears the error text and the red field background left by a failed
			// confirm.
			codeInput.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					errorText.setVisibility(View.INVISIBLE);
					codeInput.setBackgroundResource(AppUtil.getIdentifier(
							context, "drawable", "edite_background_normal"));
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			dialog = builder.create();
			// Back and outside touches cannot close it, so the buttons are the only way out.
			dialog.setCancelable(false);
			// The 200 ms delay gives the dialog time to show before the keyboard is requested; the
			// timer cancels itself after its single run.
			final Timer timer = new Timer();
			codeInput.requestFocus();
			timer.schedule(new TimerTask() { 
				@Override 
				public void run() { 
					InputMethodManager inputManager =
							(InputMethodManager)codeInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.showSoftInput(codeInput, 0);
					timer.cancel();
				} 
			}, 200);
			dialog.show();
			// Loads the first captcha image once the dialog is visible.
			refreshCaptcha();
		}else if(mode==2){
			builder = new AlertDialog.Builder(context);
			View view=View.inflate(context, AppUtil.getIdentifier(context, "layout", "imgcode_dialog"), null);
            builder.setView(view);
            codeInput=(EditText)view.findViewById(AppUtil.getIdentifier(context, "id", "et_image_code"));
			captchaImage=(ImageView)view.findViewById(AppUtil.getIdentifier(context, "id", "iv_imag_virfycode"));
			errorText=(TextView) view.findViewById(AppUtil.getIdentifier(context, "id", "tv_dialog_error"));
			typeLayout=(LinearLayout) view.findViewById(AppUtil.getIdentifier(context, "id", "ll_img_type"));
			typeLayout.setVisibility(View.GONE);
			titleText =(TextView) view.findViewById(AppUtil.getIdentifier(context, "id", "tv_dialog_title"));
			subtitleText =(TextView) view.findViewById(AppUtil.getIdentifier(context, "id", "tv_dialog_subtitle"));
			titleText.setVisibility(View.GONE);
			subtitleText.setVisibility(View.VISIBLE);
			cancelButton=(TextView)view.findViewById(AppUtil.getIdentifier(context, "id", "tv_cancel"));
			confirmButton=(TextView)view.findViewById(AppUtil.getIdentifier(context, "id", "tv_confirm"));
			cancelButton.setOnClickListener(this);
			// With cancel hidden, confirm is the only exit from a mode 2 dialog.
			cancelButton.setVisibility(View.INVISIBLE);
			confirmButton.setOnClickListener(this);
			subtitleText.setText(AppUtil.getIdentifier(context, "string",messageKey));
			dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		}
		}
	}
	
	public void	setMode(int mode,String messageKey){
		this.mode=mode;
		this.messageKey=messageKey;
	}
	
	public void setCallback(CaptchaListener callback){
		this.callback=callback;
	}
	/**
	 * Only code 140 is handled: it loads a new captcha and marks the field with an error. It needs
	 * a mode 1 dialog, because errorText and codeInput are set only by show2.
	 */
	public void showErrorCode(int errorCode){
		if(errorCode==140){
			refreshCaptcha();
			int msgId=AppUtil.getIdentifier(context, "string", "lenovouser_register_error5");
			errorText.setText(msgId);
			errorText.setVisibility(View.VISIBLE);
			codeInput.requestFocus();
		    codeInput.setBackgroundResource(AppUtil.getIdentifier(context, "drawable", "edite_background_error"));
		}	
	}
	/**
	 * Clearing dialog lets show2 build a new one, and resetting mode to 1 keeps a mode 2 setting
	 * from carrying over to the next show.
	 */
	public void dismiss(){
		if(dialog!=null){
			this.mode=1;
			dialog.dismiss();
            dialog=null;
		}
	}

}
