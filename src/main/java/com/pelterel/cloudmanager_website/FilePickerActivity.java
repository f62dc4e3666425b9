/*
 * A folder browser for choosing files, built on PickerActivity. It lists the readable entries of
 * the current folder, leaving out image and video files, and shows folders first and newest first.
 * Ticked files are kept in the shared mItems list, so their ticks are restored when a folder is
 * listed again. reloadFileList is the central refresh: it reads and sorts the folder, refills the
 * adapter, and sets the title, back button, select-all box and hint text. Back navigation moves to
 * the parent folder, hands off to confirmBack when something in the current folder is selected,
 * and finishes the activity when there is no parent.
 */
package com.pelterel.cloudmanager_website;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.priretec.vakalibrary.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FilePickerActivity extends PickerActivity {
    /**
     * Adapter behind the list view; it is cleared and refilled from mFolderContents on each
     * reload.
     */
    private FolderListAdapter mFolderListAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppEventsLogger.activateApp(this.getApplication());

        this.mFolderListAdapter = new FolderListAdapter();

        // The selection list must exist before the first reload, because matching items against it
        // and updateSelected's removals both index into it.
        mItems = new ArrayList<>();

        this.setView();

        // On API 24 and above browsing starts at the external storage root; on older versions
        // mCurrentFolderPath keeps its prior value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mCurrentFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        this.reloadFileList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
	private void reloadFileList() {
        // The listener is detached while resetting the select-all box so the programmatic uncheck
        // does not fire selectAllCheckedChangeListener.
        this.setBackButtonVisible(true);
        ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setOnCheckedChangeListener(null);
        ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setChecked(false);
        ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setOnCheckedChangeListener(selectAllCheckedChangeListener);
        // loadFolderContent also stores the path in mCurrentFolderPath, and the title logic below
        // reads that stored value.
        this.loadFolderContent(mCurrentFolderPath);
        // At the filesystem root, and on API 24+ also at the external storage root, the back
        // button is hidden and a generic all-files title replaces the path.
        if (mCurrentFolderPath == null || mCurrentFolderPath.equals("/")) {
            this.setBackButtonVisible(false);
            mPickerTitleView.setText(mLanguageManager.getString(R.array.word_picker_allFilesPath, this));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mCurrentFolderPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                this.setBackButtonVisible(false);
                mPickerTitleView.setText(mLanguageManager.getString(R.array.word_picker_allFilesPath, this));
            } else {
                mPickerTitleView.setText(mCurrentFolderPath);
            }
        }

        // Sorting happens before the adapter is filled, so rows appear in the sorted order.
        this.sortItems();

        // The count restarts for each folder view and changes only on row clicks.
        mSelectedItemCount = 0;
        mFolderListAdapter.clear();

        // The select-all box ends up checked only when the folder has at least one file and every
        // file is selected; folders are ignored. Two folders and three ticked files give checked,
        // while folders alone give unchecked.
        isAllSelectedInFolder = true;
        boolean hasFile = false;

        for ( PhotoPickerItem item : mFolderContents ) {
            if ( !item.isDirectory() ) hasFile = true;
            if ( !item.isSelected() && !item.isDirectory() ) {
                isAllSelectedInFolder = false;
            }
            mFolderListAdapter.add(item);
        }
        if (isAllSelectedInFolder && hasFile) {
            ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setOnCheckedChangeListener(null);
            ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setChecked(true);
            ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setOnCheckedChangeListener(selectAllCheckedChangeListener);
        }

        mFolderListAdapter.notifyDataSetChanged();
        
        // The bottom hint depends only on whether the folder holds any file.
        if ( !hasFile ) {
        	((TextView) this.findViewById(R.id.descText)).setText(mLanguageManager.getString(R.array.word_pickerBottomMenu_descWithoutFile, this));
        } else {
        	((TextView) this.findViewById(R.id.descText)).setText(mLanguageManager.getString(R.array.word_pickerBottomMenu_descWithFile, this));
        }
    }

    /**
     * listFiles returns null for a path that is not a readable directory; the folder then shows as
     * empty, but the path is still stored.
     */
    private void loadFolderContent(String folderPath) {
        mCurrentFolderPath = folderPath;
        File[] files = new File(folderPath).listFiles();
        mFolderContents = new ArrayList<>();
        if (files == null) return;
        for (File file : files) {
            // do not show photo / video
            if (isPhotoVideo(file.getAbsolutePath())) continue;
            // Unreadable entries are left out.
            if (!file.canRead()) continue;
            PhotoPickerItem item = new PhotoPickerItem();
            item.setDirectory(file.isDirectory());
            item.setPath(file.getAbsolutePath());
            item.setLastModified(file.lastModified());
            item.setSelected(false);
            item.setThumbnail(null);
            item.setVideo(false);
            item.setReferencing(false);
            // Files ticked earlier are found in the selection list and shown as selected again, so
            // ticks survive leaving and returning to a folder.
            if (this.indexOfAddedToItems(item) != -1) item.setSelected(true);
            mFolderContents.add(item);
        }
    }

    /**
     * Applies the same all-files-selected rule as reloadFileList without rebuilding the list, and
     * sets the box with its listener detached so the change does not trigger select-all.
     */
    protected void refreshSelectAllButton() {
        isAllSelectedInFolder = true;
        boolean hasFile = false;
        for ( PhotoPickerItem item : mFolderContents ) {
            if ( !item.isDirectory() ) hasFile = true;
            if ( !item.isSelected() && !item.isDirectory() ) {
                isAllSelectedInFolder = false;
            }
        }
        ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setOnCheckedChangeListener(null);
        ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setChecked(isAllSelectedInFolder && hasFile);
        ((CheckBox) this.findViewById(R.id.selectAllCheckBox)).setOnCheckedChangeListener(selectAllCheckedChangeListener);
    }

    private void sortItems() {
        Collections.sort( mFolderContents, new LastModifiedIsDirectoryComparator());
    }

    /**
     * Orders folders before files, then by descending lastModified. Files modified at 200 and 100
     * sort as 200 then 100. Equal times compare as 0, and Collections.sort is stable, so those
     * keep listFiles order.
     */
    private class LastModifiedIsDirectoryComparator implements Comparator<PhotoPickerItem> {
        @Override
        public int compare(PhotoPickerItem item1, PhotoPickerItem item2) {
            if ( item1.isDirectory() && !item2.isDirectory() ) {
                return -1;
            } else if ( !item1.isDirectory() && item2.isDirectory() ) {
                return 1;
            } else if ( item1.getLastModified() > item2.getLastModified() ) {
                return -1;
            } else if ( item1.getLastModified() < item2.getLastModified() ) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Takes the text after the last dot anywhere in the path; with no dot past index 0 the type is
     * null.
     */
    private String getMimeType(String path) {
        String extension = null;
        int extensionIndex = path.lastIndexOf(".");
        if ( extensionIndex > 0 ) {
            extension = path.substring( extensionIndex + 1 );
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return extension != null ? mime.getMimeTypeFromExtension(extension) : null;
    }

    /**
     * Check order matters. text/xml is caught before the broad "text" test, so it gets the other
     * icon rather than the doc icon; pdf is also tested before text. text/plain, for example,
     * falls to the doc icon. A new bitmap is decoded every time a row is bound.
     */
    private Bitmap getFileThumbnail(String path) {
        String type = getMimeType(path);
        if ( type == null || type.equals("text/xml") ) {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_other );
        } else if ( type.equals( "application/pdf" ) ) {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_pdf );
        } else if ( type.indexOf("text") != -1 ||
                type.indexOf("msword") != -1 ||
                type.indexOf("wordprocessingml") != -1 ) {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_doc );
        } else if ( type.indexOf("ms-excel") != -1 ||
                type.indexOf("officedocument.spreadsheetml") != -1 ) {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_xls );
        } else if ( type.indexOf("ms-powerpoint") != -1 ||
                type.indexOf("officedocument.presentationml") != -1 ) {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_ppt );
        } else if ( type.contains("audio/") ) {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_music );
        } else if ( type.contains("video/") ) {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_mov );
        } else if ( type.contains("image/") ) {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_img );
        } else {
            return BitmapFactory.decodeResource( this.getResources(), R.drawable.icon_other );
        }
    }

    private boolean isPhotoVideo(String filePath) {
        // getFileExtensionFromUrl may return an empty string for names it cannot parse; the lookup
        // then yields null and the file is shown. The lookup is by lower-case extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl( filePath );
        String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension.toLowerCase(Locale.ENGLISH) ) : null;

        // Only image/ and video/ types are hidden; any other or unknown type is listed.
        if ( type == null ) return false;
        if ( type.contains("video/") ) {
            return true;
        } else if ( type.contains("image/") ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Caches a row's child views; it is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    class FileListViewHolder
    {
        TextView textView;
        ImageView imgView;
        ImageView arrow;
        CheckBox checkBox;
    }

    /**
     * If any item in the current folder is selected, confirmBack takes over. Otherwise the browser
     * moves to the parent folder, or finishes when there is none. The result is always false;
     * onKeyDown consumes the back key itself.
     */
    public boolean onBackClicked() {
        boolean folderIsSelected = false;
        for ( PhotoPickerItem item : mFolderContents ) {
            if ( item.isSelected() ) {
                folderIsSelected = true;
                break;
            }
        }
        if ( folderIsSelected ) {
            this.confirmBack();
        } else {
            if ( !this.backToFolderList() ) {
                this.finish();
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returns true after moving up and reloading. It returns false when there is no path, or when
     * the folder has no parent, and in the no-parent case it clears the path. "/sdcard/Download"
     * reloads "/sdcard", while "/" has no parent and returns false, so callers finish. On API 24+
     * it still climbs above the external storage root even though the back button is hidden there.
     */
    boolean backToFolderList() {
        if ( mCurrentFolderPath == null ) return false;
        File currentFolder = new File(mCurrentFolderPath);
        String parentPath = currentFolder.getParent();
        if ( parentPath == null ) {
            this.setBackButtonVisible(false);
            mCurrentFolderPath = null;
            return false;
        } else {
            mCurrentFolderPath = parentPath;
            if (parentPath.equals("/")) {
                this.setBackButtonVisible(false);
            }
            this.reloadFileList();
            return true;
        }
    }
    
    @SuppressLint("ClickableViewAccessibility")
	protected void setView() {
        super.setView();

        // The back button applies the same selected-item check and navigation as onBackClicked.
        this.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean folderIsSelected = false;
                for (PhotoPickerItem item : mFolderContents) {
                    if (item.isSelected()) {
                        folderIsSelected = true;
                        break;
                    }
                }
                LogManager.i("selected ? ", "" + folderIsSelected);
                if (folderIsSelected) {
                    confirmBack();
                }
                else {
                	if (!backToFolderList()) finish();
                }
            }
        });
        // Returning false leaves the touch unconsumed; a gesture navigates once, on its down event.
        this.findViewById(R.id.fullBackArea).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
                boolean folderIsSelected = false;
                for (PhotoPickerItem item : mFolderContents) {
                    if (item.isSelected()) {
                        folderIsSelected = true;
                        break;
                    }
                }
                LogManager.i("selected ? ", "" + folderIsSelected);
                if (folderIsSelected) {
                    confirmBack();
                }
                else {
                	if (!backToFolderList()) finish();
                }

                return false;
            }
        });

        mFileListView.setAdapter(this.mFolderListAdapter);
    }

    /**
     * Keeps mItems in step with the item's selected flag; an item already present and still
     * selected is not added twice, and an unselected one is not added.
     */
    void updateSelected(PhotoPickerItem item) {
        int index = this.indexOfAddedToItems(item);
        if ( index != -1 ) {
            if ( !item.isSelected() ) {
                mItems.remove(index);
                LogManager.i("updateSelected", item.getPath() + " removed\u00df set as " + item.isSelected());
            } else {
                LogManager.i("updateSelected", item.getPath() + " duplicate added set as " + item.isSelected());
            }
        } else if ( item.isSelected() ) {
            mItems.add(item);
            LogManager.i("updateSelected", item.getPath() + " newly addeed set as " + item.isSelected());
        }
    }
    
    /**
     * Rebinds the visible rows so check states are redrawn from the items.
     */
    void onFilePickerAdapterChanged() {
    	mFolderListAdapter.notifyDataSetChanged();
    }

    public class FolderListAdapter extends ArrayAdapter<PhotoPickerItem> {

        private LayoutInflater mInflater;

        public FolderListAdapter() {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(FilePickerActivity.this, 0);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            final PhotoPickerItem item = getItem(position);
            FileListViewHolder viewHolder;
            View rowView;

            if (convertView == null) {
                viewHolder = new FileListViewHolder();
                rowView = mInflater.inflate(R.layout.file_picker_item, null);

                viewHolder.textView = rowView.findViewById(R.id.nameLabel);
                viewHolder.imgView = rowView.findViewById(R.id.nameIcon);
                viewHolder.checkBox = rowView.findViewById(R.id.itemCheckBox);
                viewHolder.arrow = rowView.findViewById(R.id.arrow);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (FileListViewHolder) rowView.getTag();
            }
            // The position tag is read only by the row-click log.
            viewHolder.textView.setTag(position);
            // Each bind replaces the listener of a recycled row. setChecked below runs after this
            // listener is attached, so rebinding a row whose box state differs fires it with the
            // new item's own state. That leaves the item unchanged but refreshes the select-all
            // and OK buttons.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                    getItem(position).setSelected(isChecked);
                    updateSelected(getItem(position));
                    refreshSelectAllButton();
                    refreshOkButton();
                }
            });
            // A folder click opens that folder. A file click toggles its selection, adjusts the
            // count, syncs the selection list and redraws.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    LogManager.w("row", "clicked tag " + v.findViewById(R.id.nameLabel).getTag());
                    mPickerTitleView.setText(item.getPath());
                    if (item.isDirectory()) {
                        mCurrentFolderPath = item.getPath();
                        reloadFileList();
                    } else {
                        // getItem(position) and mFolderContents.get(position) are the same object,
                        // because the adapter was filled from mFolderContents in order.
                        getItem(position).setSelected( !getItem(position).isSelected() );

                        if ( !getItem(position).isSelected() ) {
                            mFolderContents.get(position).setSelected(false);
                            mSelectedItemCount--;
                        } else {
                            mFolderContents.get(position).setSelected(true);
                            mSelectedItemCount++;
                        }
                        updateSelected(mFolderContents.get(position));
                        refreshSelectAllButton();
                        mFolderListAdapter.notifyDataSetChanged();
                        refreshOkButton();
                    }
                }
            });

            viewHolder.textView.setText(item.getNameWithExtension());

            // Files show a type icon and a checkbox; folders show a folder icon and an arrow, with
            // the checkbox hidden.
            if (!item.isDirectory()) {
                viewHolder.imgView.setImageBitmap(getFileThumbnail(item.getPath()));
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(getItem(position).isSelected());
                viewHolder.arrow.setVisibility(View.GONE);
            }
            else {
                viewHolder.imgView.setImageBitmap(getFolderThumbnail());
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }

            return rowView;
        }
    }
    
    /**
     * Always reports false.
     */
    boolean isFilesSelected() {
        return false;
    }
}
