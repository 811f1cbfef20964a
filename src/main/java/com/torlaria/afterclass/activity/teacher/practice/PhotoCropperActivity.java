/*
 * Shows the teacher's last camera shot in a crop view, lets the user rotate it and adjust its
 * brightness, then saves the cropped and brightened result as a new timestamped JPEG and returns
 * that path to the caller. onCreate puts up a blocking progress dialog and loads the image, and
 * onResume dismisses the dialog through the handler. The same handler shows and hides the dialog
 * around save and rotate. While the seek bar is dragged, brightness is only a color filter on the
 * view; saveCropBitmap writes it into the pixels from the seek bar's position at save time. The
 * "type" extra read from the launching intent is sent back unchanged in the result.
 */
package com.torlaria.afterclass.activity.teacher.practice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.edmodo.cropper.CropImageView;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.util.BitmapUtil;
import com.torlaria.afterclass.view.CustomProgressDialog;

/** 
 * 照片裁边处理界面
 */
public class PhotoCropperActivity extends Activity implements View.OnClickListener {
	
	
	
	/**
	 * Created and shown in onCreate before the layout is set, then shown and hidden only through
	 * handler messages.
	 */
	private CustomProgressDialog pdialog = null;		//进度条;
	
	private CropImageView cropImageView = null;			//裁切区域;
	private ImageButton rephotograph = null;			//重拍;
	private ImageButton rotateBtn = null;				//旋转图片;
	private ImageButton saveBtn = null;					//保存裁切区域;
	private SeekBar mSeekBar = null;					//亮度调节
	/**
	 * Set to -90 before each use, so every rotate press turns the image a quarter turn
	 * counterclockwise, and four presses bring it back.
	 */
	private int degree = 0;
	
	/**
	 * Shared by changeLight and saveCropBitmap, and overwritten in place on every call.
	 */
	private ColorMatrix cMatrix = null;
	
	private final int INT_PROGRESS_SHOW = 1;
	private final int INT_PROGRESS_DISMISS = 2;
	
	/**
	 * Read from the launching intent on every onResume, with a default of 1, and echoed back in
	 * the save result.
	 */
	private int type = 1;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On a new instance this field is still null, so the dialog is always built here. It
		// cannot be cancelled by touch or back and stays up until onResume queues a dismiss.
		if(pdialog == null){
			pdialog = new CustomProgressDialog(this);
			pdialog.setCanceledOnTouchOutside(false);
			pdialog.setCancelable(false);
			pdialog.show();
		}
		setContentView(R.layout.activity_photo_cropper_layout);
		initview();
		initdata();
		addListener();
		
	}
	
	
	private void addListener(){
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean flag) {
				try{
					// Shifts progress so that 127 means no change; progress 200 adds 73 to each
					// color channel, and progress 100 subtracts 27.
					int light = progress -127;
					changeLight(light);
				} catch(Exception e){
					
				} catch(OutOfMemoryError o){
					MyToastInfo.ShowToast(PhotoCropperActivity.this, "调节失败");
				}
			}
		});
	}
	
	private void initview() {
		cropImageView = (CropImageView) findViewById(R.id.afterhomework_cropper_cropImageView);
		rephotograph = (ImageButton) findViewById(R.id.afterhomework_takepicture_rephotograph_btn);
		rotateBtn = (ImageButton) findViewById(R.id.afterhomework_takepicture_rotate_btn);
		saveBtn = (ImageButton) findViewById(R.id.afterhomework_takepicture_save_btn);
		mSeekBar = (SeekBar) findViewById(R.id.afterhomework_cropper_seekbar);
		
		saveBtn.setOnClickListener(this);
		rotateBtn.setOnClickListener(this);
		rephotograph.setOnClickListener(this);
	}
	
	private void initdata() {

		// Always loads the fixed file camera.jpg from the teacher photo folder; if loading fails,
		// only a toast appears and the crop view stays empty.
		String path = GlobalPar.getTeacherPhoto()+"camera.jpg";
		try {
			Bitmap bmp = BitmapUtil.getimage(path, 0);
			cropImageView.setImageBitmap(bmp);
		}catch (OutOfMemoryError e0) {
			MyToastInfo.ShowToast(PhotoCropperActivity.this, "图片加载失败");
		}catch (Exception e) {
			MyToastInfo.ShowToast(PhotoCropperActivity.this, "图片加载失败");
			
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.afterhomework_takepicture_save_btn:// 保存裁切区域
			handler.sendEmptyMessage(INT_PROGRESS_SHOW);
			try{
				if(cropImageView != null){
						// The on-screen color filter leaves the bitmap unchanged, so brightness is
						// baked into the cropped pixels here before writing.
						Bitmap croppedImage = saveCropBitmap(cropImageView.getCroppedImage());
						// A millisecond timestamp name makes each save a new file instead of
						// overwriting camera.jpg.
						String photoName = GlobalPar.getTeacherPhoto()+System.currentTimeMillis()+".jpg";
						BitmapUtil.saveBitmapToPic(croppedImage,  photoName);
						BitmapUtil.getimage2(photoName);
							// Only the path goes back to the caller, so the bitmap is freed once
							// it is on disk.
							if (croppedImage != null && !croppedImage.isRecycled()) {
								croppedImage.recycle();
							}

					
					handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
					Intent intent = new Intent();
					if (photoName != null) {
						intent.putExtra("photo", photoName);
					}
					intent.putExtra("type", type);
					PhotoCropperActivity.this.setResult(RESULT_OK, intent);
					myfinish();
				}
			}catch(NullPointerException e){
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				MyToastInfo.ShowToast(this, "出现错误,请重拍");
			}catch(Exception e){
				handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
				MyToastInfo.ShowToast(this, "出现异常,请重拍");
			}
			
			break;
		case R.id.afterhomework_takepicture_rephotograph_btn:
			myfinish();
			break;
		case R.id.afterhomework_takepicture_rotate_btn:
			handler.sendEmptyMessage(INT_PROGRESS_SHOW);
			try{
				degree = -90;
	            Matrix m = new Matrix();  
	            m.postRotate(degree); 
	            Drawable drawable=cropImageView.getBgDrawable(); 
				if(drawable!=null&& drawable instanceof BitmapDrawable){
					// Builds a new bitmap from the view's current background bitmap through the
					// rotation matrix, which swaps the sides (800x600 becomes 600x800). updataView
					// then refreshes the crop area.
					Bitmap bp = Bitmap.createBitmap( ((BitmapDrawable)drawable).getBitmap(),  
							0, 0, 
							((BitmapDrawable)drawable).getBitmap().getWidth(),  
							((BitmapDrawable)drawable).getBitmap().getHeight(), m, true);
					cropImageView.setImageBitmap(bp);
					cropImageView.updataView();
				}
			}catch(OutOfMemoryError e){
				
			}catch(Exception ex){
				
			}
			// Queued after the show whatever happens; rotate errors are dropped without a message.
			handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
			break;
		}
	}

	/**
	 * Both retake and save end here. Retake sets no result, so the caller receives the default
	 * RESULT_CANCELED.
	 */
	private void myfinish() {
		cMatrix = null;
		cropImageView = null;
		rephotograph = null;
		rotateBtn = null;
		saveBtn = null;
		finish();
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		type = getIntent().getIntExtra("type", 1);
		handler.sendEmptyMessage(INT_PROGRESS_DISMISS);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back and Menu are consumed, so the screen can only be left through the retake or save
		// buttons.
		if ((KeyEvent.KEYCODE_BACK == keyCode)|| KeyEvent.KEYCODE_MENU == keyCode) { // 返回键/MENU键
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages handled after finish() are dropped, so the dialog is not touched while the
			// activity closes.
			if (PhotoCropperActivity.this == null
					|| PhotoCropperActivity.this.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case INT_PROGRESS_SHOW:
				if (PhotoCropperActivity.this != null
				&& !PhotoCropperActivity.this.isFinishing()) {
					if (pdialog != null && !pdialog.isShowing()) {
						Log.i("info", "pdialog != null && !pdialog.isShowing()");
						pdialog.show();
					}
				}
				break;
			case INT_PROGRESS_DISMISS:
				if (PhotoCropperActivity.this != null
						&& !PhotoCropperActivity.this.isFinishing()) {
					if (pdialog != null && pdialog.isShowing()) {
						pdialog.dismiss();
					}
				}
				break;
			}
		}
	};

	/**
	 * 使用ColorMatrix调节亮度
	 * */
	private void changeLight(int lightSet) {
		if(cMatrix == null )
			this.cMatrix = new ColorMatrix();
		// Identity 4x5 matrix with lightSet in the offset column for R, G and B while alpha is
		// left alone; lightSet -27 turns a red value of 100 into 73, and results are clamped to
		// 0..255.
		cMatrix.set(new float[] 
			{ 
				1, 0, 0, 0, lightSet,
				0, 1, 0, 0, lightSet, 
				0, 0, 1, 0, lightSet,
				0, 0, 0, 1, 0 
			 });
		cropImageView.setColorFilter(new ColorMatrixColorFilter(cMatrix));
	}
	
	/**
	 * 处理裁剪后的图片
	 * */
	private Bitmap saveCropBitmap(Bitmap croppedImage) {
		Matrix m = new Matrix();
		// Copies the crop through an identity Matrix, so the size and orientation stay the same.
		Bitmap roateBitmap = Bitmap.createBitmap(croppedImage, 0, 0,
				croppedImage.getWidth(), croppedImage.getHeight(), m, true);
		//创建画布
		Bitmap bmpFiltered = Bitmap.createBitmap(roateBitmap.getWidth(),
				roateBitmap.getHeight(), Bitmap.Config.ARGB_4444);
		if(cMatrix == null )
		cMatrix = new ColorMatrix();
		// Reads the seek bar again so that the saved offset matches what was last shown on screen.
		cMatrix.set(new float[] 
			{ 1, 0, 0, 0, mSeekBar.getProgress() -127,
			  0, 1, 0, 0, mSeekBar.getProgress() -127, 
			  0, 0, 1, 0, mSeekBar.getProgress() -127,
			  0, 0, 0, 1, 0 
			});
		
		Paint mPaint = new Paint();
		mPaint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
		
		// Drawing through the filtered paint applies the brightness offset while copying into the
		// ARGB_4444 target, which has 4 bits per channel.
		Canvas mCavans = new Canvas(bmpFiltered);
		
		mCavans.drawBitmap(roateBitmap, 0, 0, mPaint);
		
		// Frees the intermediate copy; the returned bitmap belongs to the caller, and onClick
		// recycles it after saving.
		if (roateBitmap != null && !roateBitmap.isRecycled()) {
			roateBitmap.recycle();
		}
		return bmpFiltered;
	}
}
