/*
 * Carries one upload request: the target URL in api, ordered key/value text params, and the photo
 * items to send. Each list is created on its first add, so its getter returns null until then, and
 * the clear methods empty an existing list without setting it back to null.
 */
package com.pelterel.cloudmanager_website;

import java.util.ArrayList;

public class UploadData {
	public String api = null;
	private ArrayList<String[]> params = null;
	private ArrayList<PhotoPickerItem> photoItems = null;
	
	public UploadData(){
		
	}
	
	public void clearParams(){
		if(params!=null){
			params.clear();
		}
	}
	
	public void addParam(String key, String value){
		if(params==null){
			params = new ArrayList<String[]>();
		}
		String[] array = new String[]{key, value};
		params.add(array);
	}
	
	public ArrayList<String[]> getParams(){
		return params;
	}
	
	public ArrayList<PhotoPickerItem> getPhotoItems(){
		return photoItems;
	}
	
	public void setPhotoItems(ArrayList<PhotoPickerItem> items){
		photoItems=items;
	}
	
	public void addPhotoItem(PhotoPickerItem photoItem){
		if(photoItems==null){
			photoItems = new ArrayList<PhotoPickerItem>();
		}
		photoItems.add(photoItem);
	}
	
	public void clearPhotoItems(){
		if(photoItems!=null){
			photoItems.clear();
		}
	}
}
