/*
 * Builds one JSON record per event on the caller's thread, queues it under the mPending lock, then
 * hands a drain task to the single sender thread. Each drain takes the whole queue as one batch
 * and posts it. A failed batch goes back ahead of newer records, so order holds, and it only
 * leaves again when a later record starts another drain.
 */
package com.zalnovio.app.Analytics;

import android.content.Context;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends analytics records to the usage service (USAGE_REPORT_POST) as
 * {"appId", "records":[record, ...]}, from one background thread. Records that cannot be sent yet
 * (service map not loaded, network error) stay queued and go with the next record.
 */
public class AnalyticsImpl implements IAnalytics {

	private static final String TAG = "AnalyticsImpl";
	/**
	 * Looked up first in the services' overrides, then in the loaded service map.
	 */
	private static final String USAGE_SERVICE = "USAGE_REPORT_POST";

	private final ArrayList<JSONObject> mPending = new ArrayList<JSONObject>();
	/**
	 * One thread runs the drains one after another, so two batches are never in flight together.
	 */
	private final ExecutorService mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			// A daemon, so an idle sender does not keep the process alive.
			Thread thread = new Thread(runnable, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	public AnalyticsImpl(Context context) {
	}

	@Override
	public void addGlobalAnalyticsRecord(AnalyticsBuilderObject builder) {
		JSONObject record = new JSONObject();
		try {
			// Milliseconds since the epoch, taken when the event is added, not when it is sent.
			record.put(Usage_TimeStamp, System.currentTimeMillis());
			record.put("category", builder.getCategory());
			record.put("action", builder.getAction());
			record.put(Page_Id_KEY, builder.getPageId());
			record.put(Page_Label_KEY, builder.getPageLabel());
			record.put(Page_Type_KEY, builder.getPageType());
			record.put(Tab_Index_KEY, builder.getTabIndex());
			record.put(Tab_Id_KEY, builder.getTabId());
			record.put("schemeType", builder.getSchemeType());
			record.put(Data_Key, builder.getData());
			record.put(AnalyticsSocialProviderType.Action_Share_Social_ID_KEY, builder.getSocialId());
			record.put(AnalyticsSocialProviderType.Action_Social_Provider_Type_KEY, builder.getSocialProviderType());
			record.put(AnalyticsAction.ActionSocialActivityType.Action_Social_Activity_Type_Key, builder.getSocialActivityType());
			record.put(AnalyticsAction.ActionStatus.Status, builder.getStatus());
			record.put(Push_Message_Id_KEY, builder.getPushMessageId());
			record.put(AnalyticsAction.Action_Url_Key, builder.getUrl());
			record.put(Loading_Time_KEY, builder.getLoadingTime());
		} catch (JSONException e) {
			// A record that cannot be built is dropped; nothing is queued and no drain starts.
			Utils.Log.e(TAG, "Cannot build analytics record", e);
			return;
		}
		// The sender thread also reads and refills this list, hence the lock.
		synchronized (mPending) {
			mPending.add(record);
		}
		// Example: three quick adds queue three drains; the first may send all three records, and
		// the other two find the queue empty and return.
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				sendPending();
			}
		});
	}

	/**
	 * Nothing calls it, so the data is not kept.
	 */
	@Override
	public void setData(HashMap<String, Object> data) {
	}

	private void sendPending() {
		final ArrayList<JSONObject> records;
		synchronized (mPending) {
			if (mPending.isEmpty()) {
				return;
			}
			// Copying and clearing in one lock puts records added meanwhile into the next batch.
			records = new ArrayList<JSONObject>(mPending);
			mPending.clear();
		}
		CallBack<JSONObject> callBack = new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject data) {
			}

			@Override
			public void fail(String msg) {
				Utils.Log.e(TAG, "Analytics not sent, kept for later: " + msg);
				synchronized (mPending) {
					// Index 0 keeps order: batch [A, B] fails while C waits, giving [A, B, C].
					mPending.addAll(0, records);
				}
			}
		};
		try {
			JSONObject body = new JSONObject();
			body.put("appId", Injector.getInstance().inject(IAppData.class).getAppId());
			body.put("records", new JSONArray(records));
			// Off the main thread the services send and call back before returning, so success or
			// fail runs on this sender thread; an unknown service fails at once and re-queues the
			// batch too.
			Injector.getInstance().inject(IServices.class).executeService(USAGE_SERVICE, null, callBack, body,
					IServices.METHOD_POST, null);
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Cannot send analytics", e);
		}
	}
}
