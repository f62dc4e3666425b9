/*
 * Describes one picker entry, file or folder, with its media id, path, selection and video flags,
 * thumbnail and optional child entries. Values derived from path are computed on first request and
 * then cached in their fields: parent path, parent name, size, and name with and without
 * extension. Because of that cache, calling setPath afterwards does not refresh them, and
 * getParentPath also fills the size cache as a side effect.
 */
package com.pelterel.cloudmanager_website;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickerItem {
	private int id = 0;
	private String path = null;
	private boolean selected = false;
	private Bitmap thumbnail = null;
	private boolean isVideo = false;
	private long lastModified = 0;
	private boolean isReferencing = false;
	/**
	 * -1 means the size has not yet been read from the file.
	 */
	private long fileSize = -1;
	private String parentPath = null;
	private String parentName = null;
	private String name = null;
	private String nameWithExt = null;
	private boolean isDirectory = false;
	private ArrayList<PhotoPickerItem> childs;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getParentPath() {
		if(parentPath==null){
			if(path==null){
				return null;
			}
			else{
				File file = new File(path);
				parentPath = file.getParent();
				if(fileSize==-1)
					fileSize = file.length();
			}
		}
		return parentPath;
	}
	public long getFileSize(){
		// With no path and no cached size the result is 0 and nothing is cached; File.length()
		// returns 0 for a missing file, and that 0 is cached.
		if(path==null&&fileSize==-1){
			return 0;
		}
		else{
			if(fileSize==-1){
				File file = new File(path);
				fileSize = file.length();
			}
			return fileSize;
		}
	}
	public String getParentName(){
		String parentPath = getParentPath();
		if(parentPath==null){
			return null;
		}
		else{
			if(parentName==null){
				// Takes the text after the last slash, so "/sdcard/DCIM" gives "DCIM", while a
				// parent of "/" gives an empty string.
				parentName = parentPath.substring(parentPath.lastIndexOf("/")+1);
			}
			return parentName;
		}
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public Bitmap getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
	public boolean isVideo() {
		return isVideo;
	}
	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}
	public long getLastModified() {
		return lastModified;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public boolean isReferencing() {
		return isReferencing;
	}
	public void setReferencing(boolean isReferencing) {
		this.isReferencing = isReferencing;
	}
	public String getName() {
		if(isDirectory){
			if(name==null){
				if(path==null){
					return null;
				}
				else
					name=path.substring(path.lastIndexOf("/")+1);
			}
		}
		else{
			// Files drop the extension only when the last dot lies after the first character of
			// the last segment: "/x/photo.jpg" gives "photo", while "/x/.hidden" and "/x/README"
			// stay whole.
			if(name==null){
				if(path==null){
					return null;
				}
				else
					name=path.substring(path.lastIndexOf("/")+1,path.lastIndexOf(".")>path.lastIndexOf("/")+1?path.lastIndexOf("."):path.length());
			}
		}
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isDirectory() {
		return isDirectory;
	}
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	public ArrayList<PhotoPickerItem> getChilds() {
		return childs;
	}
	public void setChilds(ArrayList<PhotoPickerItem> childs) {
		this.childs = childs;
	}
	public String getNameWithExtension() {
		if(nameWithExt==null){
			if(path==null){
				return null;
			}
			else
				nameWithExt=path.substring(path.lastIndexOf("/")+1);
		}
		return nameWithExt;
	}
}
