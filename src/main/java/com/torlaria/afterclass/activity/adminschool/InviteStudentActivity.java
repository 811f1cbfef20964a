/*
 * Shows a class invitation screen with the class icon, class name and invite code, all taken from
 * the launching intent's "icon", "cname" and "code" extras. Only the SMS button does anything: it
 * opens the contact picker, and onActivityResult reads every phone number of the chosen contact.
 * Each number that passes the mobile pattern is sent the invite text plus the class code through
 * SmsManager. An inner receiver is registered on the first send, reports successful sends as a
 * toast, and is unregistered in onDestroy.
 */
package com.torlaria.afterclass.activity.adminschool;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.view.CircleImageView;
import com.torlaria.afterclass.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;
import java.util.regex.Pattern;

public class InviteStudentActivity extends Activity implements View.OnClickListener{

	private CustomProgressDialog pdialog = null;
	private RelativeLayout actionbar = null;
	private Button rightBtn = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	
	private ImageButton qqBtn = null;
	private ImageButton qqzoneBtn = null;
	private ImageButton weixinBtn = null;
	private ImageButton friendBtn = null;
	private ImageButton msgBtn = null;
	private CircleImageView classIcon = null;
	private TextView classNameText = null;
	private TextView inviteText = null;
	
	
	/**
	 * The same value must be passed to startActivityForResult in onClick and checked in
	 * onActivityResult, or the picked contact is ignored.
	 */
	private final int INT_REQUEST_MSG = 1001;
	/**
	 * Accepts 11 digits starting with 13, 15, 17 or 18 followed by 8 more digits; after 15 the
	 * third digit can be any digit except 4, so "13812345678" matches while "15412345678" and
	 * "+8613812345678" do not.
	 */
	private String mobileReg = "^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$";
	/**
	 * Stays null until the first sendMsg registers it; onDestroy uses non-null to mean registered.
	 */
	private MySmsReceiver mySmsReceiver = null;
	/**
	 * Created once and reused for every message part and every recipient.
	 */
	private PendingIntent sentPI ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_student_layout);
		// initview must run before initdata, because initdata dereferences every view it looks up.
		initview();
		initdata();
		addListener();		
	}

	private void addListener() {
		
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the fields set in initview; the QQ, WeChat and
		// Qzone branches do nothing.
		if(v==actionBarleftBtn){
		  myfinish();	
		}else if(v==qqBtn || v==weixinBtn){			
		}else if(v==msgBtn){
			// ACTION_PICK on the contacts table returns the chosen contact's URI to
			// onActivityResult under INT_REQUEST_MSG.
			Intent intent = new Intent();        
            intent.setAction("android.intent.action.PICK");
            intent.setData(ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, INT_REQUEST_MSG);
		}else if(v==qqzoneBtn){
		}
	}
	
	/**
	 * Drops view references, then finishes with a slide-out animation instead of the default
	 * transition.
	 */
	private void myfinish(){
		pdialog = null;
		actionbar = null;		
		rightBtn = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
	  finish();
	  overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	  System.gc();
	}
	
	private LinearLayout searchLayout = null;
	private void initdata() {
		titleText.setText("邀请学生");
		titleText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		qqzoneBtn.setOnClickListener(this);
		friendBtn.setOnClickListener(this);
		qqBtn.setOnClickListener(this);
		weixinBtn.setOnClickListener(this);
		msgBtn.setOnClickListener(this);
		
		
		// Built before displayImage uses it; grad_1 is shown for an empty URI or a failed load.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.grad_1)
		.showImageOnFail(R.drawable.grad_1)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();
		
		// The extra is a relative path that is trimmed and appended to RESOURCE_BASE_URL; a null
		// or blank value shows grad_1 without any network load.
		String icon = getIntent().getStringExtra("icon");
		if(icon!=null && !icon.trim().isEmpty()){
		   ImageLoader.getInstance().displayImage(ConfigInfo.RESOURCE_BASE_URL+icon.trim(), classIcon, options, null);
		}else{
			classIcon.setImageResource(R.drawable.grad_1);
		}
		classNameText.setText(getIntent().getStringExtra("cname"));
		// String concatenation turns a missing "code" extra into the text "null" after the label.
		inviteText.setText("班级邀请码："+getIntent().getStringExtra("code"));
	}

	private DisplayImageOptions options;
	private void initview() {
		this.actionbar = (RelativeLayout)findViewById(R.id.activity_invite_student_bar);		
		searchLayout = (LinearLayout)actionbar.findViewById(R.id.action_bar_edit_layout);
		rightBtn = (Button)actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn= (Button)actionbar.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView)actionbar.findViewById(R.id.action_bar_title_text);
		qqBtn =(ImageButton)findViewById(R.id.afterhomework_invite_student_qqbtn);
		weixinBtn = (ImageButton)findViewById(R.id.afterhomework_invite_student_weixinbtn);
		msgBtn = (ImageButton)findViewById(R.id.afterhomework_invite_student_msgbtn);
		inviteText = (TextView)findViewById(R.id.activity_invite_student_invite_code);
		classIcon = (CircleImageView)findViewById(R.id.activity_invite_student_class_icon);
		classNameText = (TextView)findViewById(R.id.activity_invite_student_class_name);
		qqzoneBtn = (ImageButton)findViewById(R.id.afterhomework_invite_stuent_qqzonebtn);
		friendBtn = (ImageButton)findViewById(R.id.afterhomework_invite_student_weixinfbtn);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only after a message was sent, and unregistering one that was never
		// registered throws, hence the check.
		if(mySmsReceiver != null){
		  unregisterReceiver(mySmsReceiver);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code falls through to the early return.
        if(requestCode==INT_REQUEST_MSG  && resultCode==RESULT_OK){  
            //联系人的Uri   
        	ContentResolver reContentResolverol = getContentResolver(); 
        	Uri contactData = data.getData(); 
        	//查询联系人数据 
        	Cursor cursor =  managedQuery(contactData, null, null, null, null);      	
        	cursor.moveToFirst(); 
        	String contactId=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));             
        	// Fetches every phone row for that contact id, so a contact with two mobile numbers
        	// gets two invites and each non-mobile number produces its own toast.
        	Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)},null); 
        	while (phone.moveToNext()) {
        		String number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
    			if(number !=null && !number.isEmpty()){  				
    				// Only spaces are removed, so "138 1234 5678" becomes a match while
    				// "138-1234-5678" still fails the pattern.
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
		// Message is the share_content_student text followed by the class code; divideMessage
		// splits it into parts that each fit one SMS.
		List<String> divideContents = smsManager.divideMessage(this.getResources().getString(R.string.share_content_student)+getIntent().getStringExtra("code"));
	   final String SENT_SMS_ACTION = "SENT_SMS_ACTION";    
        if(sentPI == null){
    	 Intent sentIntent = new Intent(SENT_SMS_ACTION); 
    	 // Request code 0 and flags 0; the broadcast fires once per sent part.
    	 sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);   
        }
        if(mySmsReceiver == null){
    	  mySmsReceiver = new MySmsReceiver();
    	  registerReceiver(mySmsReceiver,new IntentFilter(SENT_SMS_ACTION));
        }
            // Parts go out one by one to the same number with no delivery intent, so only the sent
            // status is reported.
            for (String text : divideContents) {    
                smsManager.sendTextMessage(mobile, null, text, sentPI, null);
            }      
	}
	
	/**
	 * Returns the type followed by the current milliseconds, e.g. "text" then the time, or just
	 * the milliseconds when type is null.
	 */
	private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : 
             new StringBuilder(String.valueOf(type)).append(System.currentTimeMillis()).toString();
    }
	
	/**
	 * getResultCode carries SmsManager's status for each sent part; only RESULT_OK shows a toast,
	 * so a three-part message gives up to three toasts and failures are silent.
	 */
	class MySmsReceiver extends BroadcastReceiver {    
        @Override    
        public void onReceive(Context _context, Intent _intent) {    
            switch (getResultCode())    
            {    
                case Activity.RESULT_OK: 
                	MyToastInfo.ShowToast(InviteStudentActivity.this, "短信发送成功");
                	break;    
               default:    
                break;    
            }    
        }    
    }
	
	private final int SHOW_DIALOG = 0;
	private final int DISMISS_DIALOG = -1;
	/**
	 * Created while the activity is constructed, so it binds to the main thread's looper and
	 * handleMessage may touch views.
	 */
	private Handler handler  = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch(msg.what){
    		case DISMISS_DIALOG:
    			// Skips dialog work once the activity is finishing, so no window of a closing
    			// activity is shown or dismissed.
    			if(InviteStudentActivity.this==null || InviteStudentActivity.this.isFinishing()){
    			  return;	
    			}
    			// The dialog is created here if missing and then dismissed only if it is showing.
    			if(pdialog==null){
    			   pdialog = new CustomProgressDialog(InviteStudentActivity.this);
    			   pdialog.setCanceledOnTouchOutside(false);
    			   pdialog.setCancelable(false);
    			}
    			if(pdialog!=null){
    			  if(pdialog.isShowing()){
    			     pdialog.dismiss();
    			  }
    			}
    			break;
    		case SHOW_DIALOG:
    			if(InviteStudentActivity.this==null || InviteStudentActivity.this.isFinishing()){
       			  return;	
       			}
    			// This branch shows the dialog only when pdialog already exists; it never creates
    			// one.
    			if(pdialog!=null){
    			  if(!pdialog.isShowing()){
    			     pdialog.show();
    			  }
    			}
    			break;
    		}
    	}
     };
}
