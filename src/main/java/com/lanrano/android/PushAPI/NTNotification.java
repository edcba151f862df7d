package com.lanrano.android.PushAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One local notification: the JSON that the engine sends, and that the schedulers store and
 * hand back, holds systemId, triggerTime (epoch ms), title and message.
 */
public class NTNotification
{
	private int mSystemId;
	private long mTriggerTime;
	private String mTitle;
	private String mMessage;

	public NTNotification(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSystemId = o.getInt("systemId");
		mTriggerTime = o.getLong("triggerTime");
		mTitle = o.optString("title");
		mMessage = o.optString("message");
	}

	public int getSystemId() { return mSystemId; }
	public long getTriggerTime() { return mTriggerTime; }
	public String getTitle() { return mTitle; }
	public String getMessage() { return mMessage; }

	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("systemId", mSystemId);
		o.put("triggerTime", mTriggerTime);
		o.put("title", mTitle);
		o.put("message", mMessage);
		return o;
	}
}
