package com.minonix.iportal.util;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Static lists keep strong references to activities; callers add and remove entries themselves
 * (SudyActivity adds itself to activitys at create and removes itself at destroy).
 */
public class ActivityUtil {
	public static List<SherlockFragmentActivity> activitys = new ArrayList<SherlockFragmentActivity>();
	public static List<SherlockFragmentActivity> pswactivitys = new ArrayList<SherlockFragmentActivity>();
	
	/**
	 * Finished activities stay in the list until they are destroyed.
	 */
	public static void clearActivity(){
		for(SherlockFragmentActivity activity : activitys){
			if(!activity.isFinishing()){
				activity.finish();
			}
		}		
	}
	
	/**
	 * Same as clearActivity, for the separate pswactivitys list.
	 */
	public static void clearPswActivity(){
		for(SherlockFragmentActivity activity : pswactivitys){
			if(!activity.isFinishing()){
				activity.finish();
			}
		}		
	}
}
