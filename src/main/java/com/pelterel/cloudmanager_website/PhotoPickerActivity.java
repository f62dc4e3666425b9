/*
 * Builds a photo and video picker. At creation it queries MediaStore for images and then for
 * videos, groups each file under its parent folder path, and sorts each folder newest first. The
 * screen then has two states, and mFolderContents tells them apart: null means the folder list is
 * shown, while a list means that folder's grid is shown with the back button. Tapping a grid cell
 * flips the item's selected flag, and updateSelected mirrors that flag into mItems, so picks made
 * in one folder stay when another folder is opened. Back leaves a grid for the folder list, or
 * closes the picker when the list is already shown.
 */
package com.pelterel.cloudmanager_website;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Lists the folders that hold the device's photos and videos; a folder opens as a grid of its
 * items, newest first, and picked items stay in mItems across folder changes.
 */
public class PhotoPickerActivity extends PickerActivity {
    /**
     * One adapter is bound to the folder list and the other to the image grid; each is cleared and
     * refilled whenever its view is shown.
     */
    private PhotoListAdapter mFolderAdapter;
    private PhotoListAdapter mPhotoAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFolderAdapter = new PhotoListAdapter();
        mPhotoAdapter = new PhotoListAdapter();
        // mItems collects the pick across all folders and starts empty each time the activity is
        // created.
        mItems = new ArrayList<>();
        mFolders = new ArrayList<>();

        // setView must run before showFolderList, which writes to the title, the description text
        // and both list views. loadMedia must fill mFolders before showFolderList copies it into
        // the adapter.
        this.setView();
        this.loadMedia();
        this.showFolderList();
    }

    /**
     * Reads the images and videos from MediaStore and groups them by folder; each folder item
     * holds its files in childs.
     */
    private void loadMedia() {
        // The LinkedHashMap keeps folders in the order they are first met: folders of images in
        // cursor order, then folders that hold only videos. For example, Camera (images) comes
        // before Movies (video only).
        LinkedHashMap<String, PhotoPickerItem> folders = new LinkedHashMap<>();
        loadMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, folders);
        loadMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, folders);
        for ( PhotoPickerItem folder : folders.values() ) {
            // Sorts by lastModified with item2 and item1 swapped, so the order is descending. For
            // example, first.jpg at 100 and second.jpg at 200 become second.jpg, then first.jpg.
            Collections.sort( folder.getChilds(), new Comparator<PhotoPickerItem>() {
                @Override
                public int compare(PhotoPickerItem item1, PhotoPickerItem item2) {
                    return Long.compare( item2.getLastModified(), item1.getLastModified() );
                }
            });
            // mFolders was created empty in onCreate, so it ends with each folder once, in map
            // order.
            mFolders.add(folder);
        }
    }

    private void loadMedia(Uri uri, boolean isVideo, LinkedHashMap<String, PhotoPickerItem> folders) {
        // The order of this projection fixes the indexes read below: 0 is the id, 1 the path and 2
        // the modification date. With no selection and no sort order, every row comes back in the
        // provider's order; the caller sorts them later.
        String[] projection = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        // A null cursor skips this media type only; the other query still runs.
        if (cursor == null) return;
        while (cursor.moveToNext()) {
            PhotoPickerItem item = new PhotoPickerItem();
            item.setId(cursor.getInt(0));
            item.setPath(cursor.getString(1));
            item.setLastModified(cursor.getLong(2));
            item.setVideo(isVideo);
            // Files group by their parent path string. The folder item reuses that path, so its
            // name is the last segment: .../DCIM/Camera/first.jpg is listed under Camera.
            PhotoPickerItem folder = folders.get(item.getParentPath());
            if (folder == null) {
                folder = new PhotoPickerItem();
                folder.setDirectory(true);
                folder.setPath(item.getParentPath());
                // One childs list is made per folder, so images and videos in the same folder end
                // up in the same grid.
                folder.setChilds(new ArrayList<PhotoPickerItem>());
                folders.put(item.getParentPath(), folder);
            }
            folder.getChilds().add(item);
        }
        cursor.close();
    }

    private void showFolderList() {
        // A null mFolderContents marks the list state, which backToFolderList, isFilesSelected and
        // refreshSelectAllButton all test.
        mFolderContents = null;
        mCurrentFolderPath = "/";
        this.setBackButtonVisible(false);
        mPickerTitleView.setText(mLanguageManager.getString(R.array.word_picker_defaultTitle, this));
        ((TextView) this.findViewById(R.id.descText)).setText(mLanguageManager.getString(R.array.word_pickerBottomMenu_descWithoutFile, this));
        mFolderAdapter.clear();
        mFolderAdapter.addAll(mFolders);
        mFolderListView.setAdapter(mFolderAdapter);
        mFolderListView.setVisibility(View.VISIBLE);
        mImageGrid.setVisibility(View.GONE);
    }

    private void showFolder(PhotoPickerItem folder) {
        // mFolderContents is the folder's own childs list. Selected flags set through the grid
        // therefore stay on those items, and reopening the folder shows the ticks again.
        mFolderContents = folder.getChilds();
        mCurrentFolderPath = folder.getPath();
        this.setBackButtonVisible(true);
        mPickerTitleView.setText(folder.getName());
        ((TextView) this.findViewById(R.id.descText)).setText(mLanguageManager.getString(R.array.word_pickerBottomMenu_descWithFile, this));
        mPhotoAdapter.clear();
        mPhotoAdapter.addAll(mFolderContents);
        mImageGrid.setAdapter(mPhotoAdapter);
        mImageGrid.setVisibility(View.VISIBLE);
        mFolderListView.setVisibility(View.GONE);
        // Without this call the select-all box would keep the state it had for the previously
        // opened folder.
        this.refreshSelectAllButton();
    }

    /**
     * From a folder's grid back to the folder list; false at the folder list, so the picker closes.
     */
    boolean backToFolderList() {
        if ( mFolderContents == null ) return false;
        this.showFolderList();
        return true;
    }

    /**
     * Any selection in the open folder asks for confirmation before going back.
     */
    private void onBackClicked() {
        // Only the open folder's items are checked, so picks made in other folders never ask for
        // confirmation. At the folder list nothing counts, and back closes the picker.
        if ( this.isFilesSelected() ) {
            this.confirmBack();
        } else if ( !this.backToFolderList() ) {
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so the system's default handling never runs; the picker
        // closes only through finish in onBackClicked.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void setView() {
        super.setView();

        this.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackClicked();
            }
        });
        this.findViewById(R.id.fullBackArea).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event is consumed, but only ACTION_UP goes back, so a tap (down,
                // then up) goes back exactly once.
                if (event.getAction() == MotionEvent.ACTION_UP) onBackClicked();
                return true;
            }
        });
    }

    boolean isFilesSelected() {
        if ( mFolderContents == null ) return false;
        for ( PhotoPickerItem item : mFolderContents ) {
            if ( item.isSelected() ) return true;
        }
        return false;
    }

    void onFilePickerAdapterChanged() {
        // Rebinds the visible cells so that their checkboxes show each item's current selected
        // flag.
        mPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * Checks the select-all box when every item of the open folder is selected, without firing
     * selectAllCheckedChangeListener.
     */
    void refreshSelectAllButton() {
        // An empty folder, or the list state, gives false; otherwise any unselected item clears
        // the flag.
        boolean allSelected = mFolderContents != null && !mFolderContents.isEmpty();
        if ( mFolderContents != null ) {
            for ( PhotoPickerItem item : mFolderContents ) {
                if ( !item.isSelected() ) allSelected = false;
            }
        }
        CheckBox selectAll = this.findViewById(R.id.selectAllCheckBox);
        // CheckBox.setChecked calls the change listener when the state changes, so the listener is
        // detached first; otherwise this refresh would act like a tap on select-all.
        selectAll.setOnCheckedChangeListener(null);
        selectAll.setChecked(allSelected);
        selectAll.setOnCheckedChangeListener(selectAllCheckedChangeListener);
    }

    /**
     * Keeps mItems in step with the item's selected flag.
     */
    void updateSelected(PhotoPickerItem item) {
        int index = this.indexOfAddedToItems(item);
        // The two guards keep mItems free of duplicates and never remove an absent item. Tapping
        // first.jpg once adds it; tapping it again removes it.
        if ( item.isSelected() && index == -1 ) {
            mItems.add(item);
        } else if ( !item.isSelected() && index != -1 ) {
            mItems.remove(index);
        }
    }

    /**
     * Rows of the folder list and cells of a folder's grid, both from file_picker_item.
     */
    public class PhotoListAdapter extends ArrayAdapter<PhotoPickerItem> {

        private LayoutInflater mInflater;

        public PhotoListAdapter() {
            super(PhotoPickerActivity.this, 0);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final PhotoPickerItem item = getItem(position);
            // A recycled row is reused as given; every field below is set again because it may
            // still show another item.
            View rowView = convertView != null ? convertView : mInflater.inflate(R.layout.file_picker_item, null);
            ImageView icon = rowView.findViewById(R.id.nameIcon);
            CheckBox checkBox = rowView.findViewById(R.id.itemCheckBox);

            ((TextView) rowView.findViewById(R.id.nameLabel)).setText(item.isDirectory() ? item.getName() : item.getNameWithExtension());
            rowView.findViewById(R.id.arrow).setVisibility(item.isDirectory() ? View.VISIBLE : View.GONE);
            checkBox.setVisibility(item.isDirectory() ? View.GONE : View.VISIBLE);
            checkBox.setChecked(item.isSelected());
            if (item.isDirectory()) {
                icon.setImageBitmap(getFolderThumbnail());
            } else {
                // The thumbnail is fetched from MediaStore the first time a cell is bound and is
                // cached on the item. If none comes back, the bundled image or movie icon is
                // cached in its place, so the lookup is not repeated.
                if (item.getThumbnail() == null) {
                    item.setThumbnail(item.isVideo() ? getVideoItemThumbnail(item.getId()) : getPhotoItemThumbnail(item.getId()));
                }
                if (item.getThumbnail() == null) {
                    item.setThumbnail(BitmapFactory.decodeResource(getResources(), item.isVideo() ? R.drawable.icon_mov : R.drawable.icon_img));
                }
                icon.setImageBitmap(item.getThumbnail());
            }

            // The listener is set again at each bind because a recycled row must act on its new
            // item.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (item.isDirectory()) {
                        showFolder(item);
                    } else {
                        // The order matters: flip the flag, sync mItems, update select-all from
                        // the new flags, redraw the grid, then refresh the OK button.
                        item.setSelected( !item.isSelected() );
                        updateSelected(item);
                        refreshSelectAllButton();
                        mPhotoAdapter.notifyDataSetChanged();
                        refreshOkButton();
                    }
                }
            });
            return rowView;
        }
    }
}
