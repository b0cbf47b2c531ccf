/*
 * Forwards settings queries and reloads to one platform-specific SetDao, chosen once in the
 * constructor by matching the device type string.
 */
package weltanex;

import app.camera.DeviceController;

import org.json.JSONArray;
import org.json.JSONObject;

import app.setting.LySetDao;
import app.setting.MstarSetDao;
import app.setting.SetDao;
import app.setting.V316SetDao;
import app.setting.V3SetDao;

public class WeltaNexManager {
	/**
	 * Stays null when the device type matches none of the four known values, so every method
	 * except getDelegate would then dereference null.
	 */
	private SetDao					delegate;
	private final String tag = "WeltaNexMgr";
	
	public JSONArray getEntries(){
		return delegate.getSetList();
	}
	
	public JSONObject getEntry(String tag){
		return delegate.getSetItem(tag);
	}
	
	public String getValue(String tag, int index){
		return delegate.getSetValue(tag, index);
	}

	public WeltaNexManager(DeviceController dc){
		SetDao dao = null;
		
		// Pick the settings implementation for the device platform; unknown platforms leave no delegate
		if(dc.deviceInfo.devType.equals("V3"))
			dao = new V3SetDao(dc);
        else if(dc.deviceInfo.devType.equals("V316"))
            dao = new V316SetDao(dc);
        else if(dc.deviceInfo.devType.equals("LY"))
            dao = new LySetDao(dc);
        else if(dc.deviceInfo.devType.equals("MSTAR01"))
            dao = new MstarSetDao(dc);
		else
			return;
		
		this.delegate = dao;
	}
	
	/**
	 * May return null for an unrecognised device type.
	 */
	public SetDao getDelegate(){
		return this.delegate;
	}
	
	/**
	 * Reloads settings through loadSets on the existing delegate; no new SetDao is created.
	 */
	public void reset(){
		this.delegate.loadSets();
	}

}
