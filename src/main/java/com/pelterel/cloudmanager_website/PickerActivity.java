package com.pelterel.cloudmanager_website;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.priretec.vakalibrary.LogManager;

import java.util.ArrayList;

/**
 * Base class for picker activities.
 * All child activity should implement following abstract methods :
 * boolean backToFolderList()
 * boolean isFilesSelected()
 * void onFilePickerAdapterChanged()
 * void refreshSelectAllButton()
 * void updateSelected(PhotoPickerItem item)
 */
public abstract class PickerActivity extends Activity {
	
	protected ArrayList<PhotoPickerItem> mItems = null;
	protected ArrayList<PhotoPickerItem> mFolders =null;
	protected ArrayList<PhotoPickerItem> mFolderContents =null;
	protected boolean isAllSelectedInFolder=true;
	protected AppLanguageManager mLanguageManager = null;
	protected String mCurrentFolderPath="/";
	protected ViewGroup mOptionRow = null;
	protected TextView mPickerTitleView = null;
	protected AlertDialog mConfirmBackDialog = null;
	protected int mSelectedItemCount=0;
	protected GridView mImageGrid=null;
	protected ListView mFolderListView=null, mFileListView=null;
	
	public PickerActivity(){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.picker_main);
		
		AppEventsLogger.activateApp(this.getApplication());
		mLanguageManager = ((MainApplication)getApplication()).getLanguageManager();
		mOptionRow = findViewById(R.id.optionRow);
		mImageGrid = findViewById(R.id.imageGrid);
		// Files and folders share one ListView, so both fields refer to the same view.
		mFileListView = mFolderListView = findViewById(R.id.folderListView);
		mPickerTitleView = findViewById(R.id.pickerTitle);
	}
	
	/**
	 * Initializes the picker UI: localized labels and the default navigation events.
	 */
	@SuppressWarnings("deprecation")
	protected void setView() {
		// The picker opens on the top level, so the back button stays hidden until a subclass
		// shows it.
		setBackButtonVisible(false);
		((TextView) findViewById(R.id.cancelButton)).setText(mLanguageManager.getString(R.array.word_button_cancel,this));
		((TextView) findViewById(R.id.okButton)).setText(mLanguageManager.getString(R.array.word_button_ok,this));
		((TextView) findViewById(R.id.backLabel)).setText(mLanguageManager.getString(R.array.word_button_back,this));
		((TextView) findViewById(R.id.selectAllLabel)).setText(mLanguageManager.getString(R.array.word_select_all,this));
		((TextView) findViewById(R.id.bannerTitle)).setText(mLanguageManager.getString(R.array.word_app_name,this));
		((TextView) findViewById(R.id.descText)).setText(mLanguageManager.getString(R.array.word_pickerBottomMenu_descWithoutFile,this));
		((TextView) findViewById(R.id.backButton)).setText(mLanguageManager.getString(R.array.word_button_back,this));
		mPickerTitleView.setText(mLanguageManager.getString(R.array.word_picker_defaultTitle,this));
		/**
		 * Set default events for UI navigator events.
		 */
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Returning false lets the touch pass on; the checkbox toggles once a tap, on its down event.
		findViewById(R.id.fullSelectAllArea).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
				CheckBox sc = findViewById(R.id.selectAllCheckBox);
				sc.setChecked(!sc.isChecked());
				return false;
			}
		});
		// OK gathers the selected items and closes the picker; it does nothing if nothing is
		// selected.
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onFilePicked();
			}
		});
		((CheckBox) findViewById(R.id.selectAllCheckBox)).setOnCheckedChangeListener(selectAllCheckedChangeListener);
	}
	
	/**
	 * Define back button show/hide event.
	 */
	protected void setBackButtonVisible(boolean visible){
		int vis = visible?View.VISIBLE:View.GONE;
		findViewById(R.id.backButton).setVisibility(vis);
	}
	
	/**
	 * Subclass implement this method to set back action.
	 * Return true if there have back operation
	 */
	abstract boolean backToFolderList();
	
	/**
	 * Asks before leaving. The dialog is built once and reused while it exists; both buttons clear
	 * the field so a fresh dialog is built next time.
	 */
	protected final void confirmBack() {
		if(mConfirmBackDialog==null){
			String message = mLanguageManager.getString(R.array.word_picker_confirmBack,PickerActivity.this);
			String title = mLanguageManager.getString(R.array.word_app_name,PickerActivity.this);
			String buttonPositive = mLanguageManager.getString(R.array.word_button_ok,PickerActivity.this);
			String buttonNegative  = mLanguageManager.getString(R.array.word_button_cancel,PickerActivity.this);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonPositive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field is cleared before backToFolderList runs, so a later
						// confirmBack builds a new dialog.
						mConfirmBackDialog.dismiss();
						mConfirmBackDialog = null;
						// When the subclass has no folder level to return to, confirming closes
						// the whole picker.
						if(!backToFolderList()){
							finish();
						}
					}
				})
				.setNegativeButton(buttonNegative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel goes through the cancel listener, which is the single place that
						// drops the cached dialog.
						dialog.cancel();
					}
				});
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mConfirmBackDialog.dismiss();
					mConfirmBackDialog = null;
				}
			});
			mConfirmBackDialog = dialogBuilder.create();
		}
		// Guards against stacking a second show on a dialog that is already visible.
		if(!mConfirmBackDialog.isShowing()){
			mConfirmBackDialog.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Util method for all picker. Get thumbnail of image file by id.
	 */
	protected Bitmap getPhotoItemThumbnail(int id){
		return MediaStore.Images.Thumbnails.getThumbnail(
			     getApplicationContext().getContentResolver(), id,
			     MediaStore.Images.Thumbnails.MICRO_KIND, null);
	}
	
	/**
	 * Util method for all picker. Get thumbnail of video file by id.
	 */
	protected Bitmap getVideoItemThumbnail(int id){
		return MediaStore.Video.Thumbnails.getThumbnail(
			     getApplicationContext().getContentResolver(), id,
			     MediaStore.Images.Thumbnails.MICRO_KIND, null);
	}
	
	/**
	 * Util method for all picker. Get the thumbnail of folder.
	 */
	protected Bitmap getFolderThumbnail(){
		return BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder);
	}
	
	/**
	 * Util for all picker.
	 * Subclass implement this method to report whether files are selected.
	 */
	abstract boolean isFilesSelected();
	
	/**
	 * Util for all picker.
	 * Subclass implement this method to listener change event of the adapter of File Item.
	 */
	abstract void onFilePickerAdapterChanged();
	
	/**
	 * Util for all picker.
	 * Subclass implement this method to listener event of select all button.
	 */
	abstract void refreshSelectAllButton();
	
	/**
	 * Util for all picker.
	 * Subclass implement this method to listener change event of a file item.
	 */
	abstract void updateSelected(PhotoPickerItem item);
	
	/**
	 * Util for all picker.
	 * Clean all select status
	 */
	protected void cleanSelectedStatus(){
		// Only the current folder's items are unselected, yet the count is reset to zero for all
		// folders.
		if(mFolderContents!=null){
			for (PhotoPickerItem photoPickerItem : mFolderContents) {
				photoPickerItem.setSelected(false);
			}
		}
		mSelectedItemCount = 0;
	}
	
	/**
	 * Util method for all picker. Refresh the OK button background depending on the select status of all file items.
	 */
	protected final void refreshOkButton(){
		Button okButton = findViewById(R.id.okButton);
		// With no item list there is nothing selected, so the default background applies.
		if(mItems==null){
			okButton.setBackgroundResource(R.drawable.picker_button_bg_style);
		}
		else{
			boolean notSelectAll = true;
			for (PhotoPickerItem item : mItems) {
				if(item.isSelected()){
					notSelectAll = false;
					break;
				}
			}
			if(notSelectAll){
				okButton.setBackgroundResource(R.drawable.picker_button_bg_style);
			}
			else{
				okButton.setBackgroundResource(R.drawable.picker_button_bg_style);
			}
		}
	}
	
	/**
	 * Util method for all picker. Return the index of the photo item in the mItems list, or -1 if it is not there.
	 */
	protected final int indexOfAddedToItems(PhotoPickerItem photoItem){
		// Items match by path, not identity; both the given item and every listed item must have a
		// non-null path.
		int i = 0;
		for (PhotoPickerItem item : mItems) {
			if(photoItem.getPath().equals(item.getPath())){
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Util method for all picker. Invoke after all file were chosen.
	 */
	protected final void onFilePicked(){
		// Nothing to return without an item list; the activity stays open.
		if(mItems==null){
			return;
		}
		ArrayList<PhotoPickerItem> list = new ArrayList<PhotoPickerItem>();
		int size = mItems.size();
		for (int i=0;i < size;i++) {
			if(mItems.get(i).isSelected()){
				list.add(mItems.get(i));
				LogManager.i("select ? ", ""+i);
			}
		}
		// An empty selection leaves the picker open instead of returning RESULT_OK with no files.
		if(list.size()==0){
			return;
		}
		((MainApplication) getApplication()).setPhotoItems(list);
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	/**
	 * Util method for all picker. Handle change event of select all check box.
	 */
	protected CompoundButton.OnCheckedChangeListener selectAllCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Applies the select-all state to every item in the current folder, then lets the
			// subclass refresh its adapter and the OK button.
			if(mFolderContents!=null){
				int size = mFolderContents.size();
				for (int i = 0;i < size; i++) {
					mFolderContents.get(i).setSelected(isChecked);
					if(isChecked)
						mSelectedItemCount++;
					else
						mSelectedItemCount--;
					updateSelected(mFolderContents.get(i));
				}
				onFilePickerAdapterChanged();
				refreshOkButton();
			}
		}
	};
	
}
