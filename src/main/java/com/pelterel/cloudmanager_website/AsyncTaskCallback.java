/*
 * Callbacks a background task makes as it starts, progresses, is cancelled and finishes.
 */
package com.pelterel.cloudmanager_website;

public interface AsyncTaskCallback {

    public void preExecute();
	public void cancel();
	public void progressUpdate(int i);
	public void postExecute(Integer integer);
	
}
