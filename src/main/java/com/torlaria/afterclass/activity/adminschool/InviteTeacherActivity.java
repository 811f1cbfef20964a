/*
 * Shows a teacher invitation screen whose image is a QR code of an APK download URL, encoded on a
 * background thread and posted back to the UI thread. The SMS button opens the contact picker;
 * each mobile number of the chosen contact is sent the share text plus DOWNLOAD_URL, and an inner
 * receiver toasts successful sends. The back and menu keys are swallowed, so the screen closes
 * only through the action-bar left button. A main-thread handler shows or dismisses a progress
 * dialog, and its error messages toast and then queue a dismiss.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.network.RequestExecutor;
import com.torlaria.afterclass.util.QRUtils;
import com.torlaria.afterclass.view.CustomProgressDialog;

import java.util.List;
import java.util.regex.Pattern;

public class InviteTeacherActivity extends Activity implements
		View.OnClickListener {
	//邀请老师
	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private Button rightBtn = null;
	private LinearLayout searchLayout = null;
	private ImageView rqImg = null;	
	private ImageButton qqBtn = null;
	private ImageButton qqzoneBtn = null;
	private ImageButton weixinBtn = null;
	private ImageButton friendBtn = null;
	private ImageButton msgBtn = null;	
	
	/**
	 * Same 11-digit mobile pattern as the student screen: a 13, 15 (third digit not 4), 17 or 18
	 * prefix, then 8 digits.
	 */
	private String mobileReg = "^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$";
	/**
	 * Non-null only after the first sendMsg has registered it; onDestroy depends on that.
	 */
	private MySmsReceiver mySmsReceiver = null;
	private PendingIntent sentPI = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_teacher_layout);
		initview();
		// Views must be bound by initview before initData uses them.
		initData();
	}
	
	private void initData() {
		titleText.setText("邀请教师");
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		// Shows back_bg as the left icon and clears the button text, so only the icon is visible.
		reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);
    	rqImg.setOnClickListener(this);
    	qqBtn.setOnClickListener(this);	
    	weixinBtn.setOnClickListener(this);
    	msgBtn.setOnClickListener(this);
    	qqzoneBtn.setOnClickListener(this);
    	friendBtn.setOnClickListener(this);
			
    	// QR encoding runs off the main thread, and the bitmap reaches the ImageView only through
    	// runOnUiThread.
    	RequestExecutor.doAsync(new Runnable(){
			@Override
			public void run() {
				String qrName = GlobalPar.getTeacherRoot()+"qr.jpg";
				// The encoded text is RESOURCE_BASE_URL + APK_NAME + "-" + apk_version + ".apk".
				final String strU = ConfigInfo.RESOURCE_BASE_URL + ConfigInfo.APK_NAME + "-" + ConfigInfo.apk_version + ".apk";
				Bitmap mp;
				try {
					// Side length in pixels comes from the dialog_height dimension; a null result
					// leaves the image empty.
					mp = QRUtils.encodeToQR(strU, getResources().getDimensionPixelSize(R.dimen.dialog_height));
					if(mp!=null){
						runOnUiThread(new Runnable(){		
							@Override
							public void run() {
								// myfinish clears rqImg, so a bitmap that arrives after the screen
								// is closed is dropped here.
								if(rqImg!=null){
								  rqImg.setImageBitmap(mp);
								}
							}		
						});
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}				
			}		
    	});		
	}

	private void initview() {
		this.actionbar = (RelativeLayout)findViewById(R.id.afterhomework_invite_teacher_actionbar);
		rightBtn = (Button)actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn= (Button)actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView)actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout)actionbar.findViewById(R.id.action_bar_edit_layout);
		rqImg = (ImageView)findViewById(R.id.afterhomework_invite_teacher_rqimg);
		qqBtn = (ImageButton)findViewById(R.id.afterhomework_invite_teacher_qqbtn);
		weixinBtn = (ImageButton)findViewById(R.id.afterhomework_invite_teacher_weixinbtn);
		msgBtn = (ImageButton)findViewById(R.id.afterhomework_invite_teacher_msgbtn);
		qqzoneBtn = (ImageButton)findViewById(R.id.afterhomework_invite_teacher_qqzonebtn);
		friendBtn = (ImageButton)findViewById(R.id.afterhomework_invite_teacher_weixinfbtn);
	}
	
	private void reSetLeftDrawable(final int rid){
		// Bounds come from the drawable's minimum size; the top, right and bottom compound
		// drawables are set to null.
		Drawable leftDrawable = getResources().getDrawable(rid);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());// 必须设置图片大小，否则不显示
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null); // 设置左图标	
	}

	@Override
	public void onClick(View view) {
		// rightBtn is hidden in initData, and the QR image, QQ, WeChat and Qzone branches are
		// empty; only the left button and msgBtn act.
		if(view==rightBtn){
			
		}else if(view==actionBarleftBtn){
		  myfinish();	
		}else if(view==rqImg){
		}else if(view==qqBtn || view==weixinBtn){
		
		}else if(view==msgBtn){
		   Intent intent = new Intent();    
           intent.setAction("android.intent.action.PICK");
           // Uses the contacts URI, like the student screen. The result is read in
           // onActivityResult.
           intent.setData(ContactsContract.Contacts.CONTENT_URI);
           startActivityForResult(intent, INT_REQUEST_MSG);
		}else if(view==qqzoneBtn){
		
		}
	}
	
	/**
	 * Clears the view references, including rqImg, which the background QR runnable checks, then
	 * finishes with a slide animation.
	 */
	private void myfinish(){
	  this.pdialog = null;
	  this.actionbar = null;
	  this.actionBarleftBtn = null;
	  this.titleText = null;
	  this.searchLayout = null;
	  this.rightBtn = null;
	  this.rqImg = null;
	  this.qqBtn = null;
	  this.weixinBtn = null;
	  this.msgBtn = null;
	  finish();
	  overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	  System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes both keys, so the system back press never finishes this
		// activity; the single | evaluates both comparisons but gives the same result as ||.
		if(keyCode == KeyEvent.KEYCODE_BACK|keyCode == KeyEvent.KEYCODE_MENU){  
	         return true;  
	    }  
	    // Any other key goes to the default handling.
	    return super.onKeyDown(keyCode, event);  
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws for a receiver that was never registered, and registration
		// happens only inside sendMsg.
		if(mySmsReceiver!= null){
		  unregisterReceiver(mySmsReceiver);
		}
	}
	
	/**
	 * Must match the code passed to startActivityForResult for the msgBtn pick.
	 */
	private final int INT_REQUEST_MSG = 1001;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code ends in the early return.
        if(requestCode==INT_REQUEST_MSG  && resultCode==RESULT_OK){  
            //联系人的Uri   
        	ContentResolver reContentResolverol = getContentResolver(); 
        	Uri contactData = data.getData(); 
        	//查询联系人数据 
        	Cursor cursor =  managedQuery(contactData, null, null, null, null);      	
        	// The first row of the picked contact URI gives the id used to look up that contact's
        	// phone rows.
        	cursor.moveToFirst(); 
        	String contactId=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));             
        	// Every phone row of the contact is checked, so each valid mobile number gets its own
        	// invite and each invalid one its own toast.
        	Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)},null); 
        	while (phone.moveToNext()) {
        		String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
        		System.out.println("number:"+number);
    			if(number !=null && !number.isEmpty()){  				
    				// Only spaces are removed; dashes or a country prefix still make the pattern
    				// fail.
    				number = number.replace(" ", "");
    				if(Pattern.matches(mobileReg, number)){
    				  sendMsg(number);
    				}else{
    					MyToastInfo.ShowToast(this, "未获取到手机号码");
    				}
    			}else{
    				MyToastInfo.ShowToast(this, "未获取到用户数据");
    			}
        	}
        	if(phone!=null)phone.close(); 
        }else{
        	return ;  
        }  
	}
	
	private void sendMsg(String mobile){
		SmsManager smsManager =SmsManager.getDefault();	
		// Every recipient gets the same text, the share_content string followed by DOWNLOAD_URL;
		// divideMessage splits it into SMS-sized parts.
		List<String> divideContents = smsManager.divideMessage(this.getResources().getString(R.string.share_content)+ConfigInfo.DOWNLOAD_URL);
	   final String SENT_SMS_ACTION = "SENT_SMS_ACTION";    
        if(sentPI == null){
    	 Intent sentIntent = new Intent(SENT_SMS_ACTION); 
    	 // Built once with request code 0 and flags 0, then shared by all later sends.
    	 sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);   
        }
        if(mySmsReceiver == null){
    	  mySmsReceiver = new MySmsReceiver();
    	  registerReceiver(mySmsReceiver,new IntentFilter(SENT_SMS_ACTION));
        }
        //滤取出超过最大字数的内容然后分条发送出去      
            for (String text : divideContents) {    
                // Each part triggers one sent broadcast; no delivery report is requested.
                smsManager.sendTextMessage(mobile, null, text, sentPI, null);
            }      
	}
	
	/**
	 * Appends the current milliseconds to type, or returns the milliseconds alone when type is
	 * null.
	 */
	private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : 
             new StringBuilder(String.valueOf(type)).append(System.currentTimeMillis()).toString();
    }
	
	/**
	 * Reads the status SmsManager set for each sent part; only RESULT_OK is reported, once per
	 * part.
	 */
	class MySmsReceiver extends BroadcastReceiver {    
        @Override    
        public void onReceive(Context _context, Intent _intent) {    
            switch (getResultCode())    
            {    
                case Activity.RESULT_OK: 
                	MyToastInfo.ShowToast(InviteTeacherActivity.this, "短信发送成功");
                	break;    
               default:    
                break;    
            }    
        }    
    }
	
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = 1;
	private final int INT_GET_INFO_FAILED = 2;
	private final int INT_TIME_OUT = 4;
	/**
	 * Initialized during construction, so it runs on the main looper and may create and show
	 * dialogs.
	 */
	private Handler handler  = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
		    // Once the activity is finishing, every message is dropped, including the error
		    // toasts.
		    if(InviteTeacherActivity.this==null || InviteTeacherActivity.this.isFinishing()){
			  return;
		    }
    		switch(msg.what){
    		case SHOW_DIALOG:
    			if(InviteTeacherActivity.this==null || InviteTeacherActivity.this.isFinishing()){
    			  return;	
    			}
    			// The dialog is created lazily on first show and cannot be cancelled by touch or
    			// the back key.
    			if(pdialog==null){
    			   pdialog = new CustomProgressDialog(InviteTeacherActivity.this);
    			   pdialog.setCanceledOnTouchOutside(false);
    			   pdialog.setCancelable(false);
    			}
    			if(pdialog!=null){
    			  if(!pdialog.isShowing()){
    			     pdialog.show();
    			  }
    			}
    			break;
    		case DISMISS_DIALOG:
    			if(InviteTeacherActivity.this==null || InviteTeacherActivity.this.isFinishing()){
      			  return;	
      			}
    			if(pdialog!=null){
    			  if(pdialog.isShowing()){
    			     pdialog.dismiss();
    			  }
    			}
    			break;
    		case INT_GET_INFO_FAILED:
    			MyToastInfo.ShowToast(InviteTeacherActivity.this,"无法获取数据");
    			// The dismiss is queued rather than done inline, so it runs on a later pass
    			// through the same finishing check.
    			handler.sendEmptyMessage(DISMISS_DIALOG);
    			break;
    		case INT_TIME_OUT:
    			MyToastInfo.ShowToast(InviteTeacherActivity.this,"连接超时!");
    			handler.sendEmptyMessage(DISMISS_DIALOG);
    			break;
    		}
    	}
     };
}
