/*
 * Supplies and consumes notification data for the notify framework: getRequestParams builds the
 * request body, and onResult takes the server's JSON reply. A reply that parses is written to
 * yunreader/notify.json, and the constructor reloads that file on the next start, so the list
 * survives restarts. The updateTime from the last parsed reply is sent back with the next request.
 * The offset between the server and device clocks is kept in timeDiff and persisted in the default
 * SharedPreferences.
 */
package com.eltelin.yunreader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.eltelin.yunreader.R;
import com.eltelin.yunreader.advertisement.DeviceInfo;
import com.eltelin.yunreader.notify.NotifyProvider;
import com.eltelin.yunreader.util.ChannelUtil;
import com.eltelin.yunreader.util.Logger;
import com.eltelin.yunreader.util.TextHasher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookshelfNotifier implements NotifyProvider
{
	/**
	 * 实例
	 */
	private static BookshelfNotifier instance = null;

	// 当前index
	private int currentIndex = -1;

	// 更新时间
	private String updateTime = "0";

	private Context context;

	private List<NotifyItem> notifications;

	/**
	 * Server clock minus device clock, in seconds. It is restored from preferences at construction
	 * and updated by each server reply.
	 */
	long timeDiff = 0;

	/**
	 * In seconds: the server's time after a reply, or the device time when loaded from the file.
	 */
	private long lastUpdateTime;

	public static BookshelfNotifier getInstance(Context ctx)
	{
		if (instance == null)
			instance = new BookshelfNotifier(ctx);
		return instance;
	}

	public static void release()
	{
		if (instance != null)
			instance = null;
	}

	/**
	 * 创建一个新的书架通知对象.
	 * 
	 * @param ctx
	 *            Context.
	 */
	private BookshelfNotifier(Context ctx)
	{
		notifications = new ArrayList<NotifyItem>();
		context = ctx;
		String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "yunreader"
				+ File.separator + "notify.json";
		String json = BookshelfNotifier.loadFile(filePath);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Read before the cached file is parsed, because a local parse never changes timeDiff.
		timeDiff = prefs.getLong("server_time_diff", 0);
		if (!TextUtils.isEmpty(json))
			parseNotifications(json, true);
	}

	private boolean parseNotifications(String json, boolean fromLocal)
	{
		if (TextUtils.isEmpty(json))
			return false;
		try
		{
			JSONObject objCurrent = new JSONObject(json);
			// Example: server_time 1000 with a device clock of 990 s gives timeDiff 10, which is
			// stored at once with commit.
			if (!fromLocal)
			{
				lastUpdateTime = objCurrent.optLong("server_time");
				timeDiff = lastUpdateTime - (System.currentTimeMillis() / 1000);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putLong("server_time_diff", timeDiff);
				editor.commit();
			}
			else
			{
				lastUpdateTime = (System.currentTimeMillis() / 1000);
			}

			JSONArray notifyArray = objCurrent.optJSONArray("notification");
			// Without a notification array the parse returns false and nothing changes. In
			// onResult this also means the reply is not written to notify.json.
			if (notifyArray != null)
			{
				List<NotifyItem> items = new ArrayList<NotifyItem>();
				for (int i = 0; i < notifyArray.length(); i++)
				{
					// Each array element wraps its item in a "notifications" object. A missing one
					// throws and makes the parse return false; the list and updateTime stay as they were.
					JSONObject objItem = notifyArray.optJSONObject(i).optJSONObject("notifications");
					String id = objItem.optString("id");
					String beginDate = objItem.optString("begin_date");
					String endDate = objItem.optString("end_date");
					int type = objItem.optInt("type");
					String content = objItem.optString("content");
					String title = objItem.optString("title");
					String identification = objItem.optString("identification");
					String subjectInduction = objItem.optString("subject_induction");
					NotifyItem item = new NotifyItem(this, id, title, content, type, beginDate, endDate,
							identification, subjectInduction);
					items.add(item);
				}
				// The list is replaced only after every item has parsed. currentIndex is reset
				// because old indexes no longer apply to the new list.
				notifications = items;
				currentIndex = -1;
				updateTime = objCurrent.optString("updatetime");
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private static String loadFile(String filePath)
	{
		Logger.log("BookshelfNotify", "load()");
		String json = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			try
			{
				BufferedReader reader = new BufferedReader(new FileReader(filePath));
				String str = null;
				while ((str = reader.readLine()) != null)
				{
					// Lines are rejoined with newlines; the result only has to parse as JSON.
					json = json + str + "\n";
				}
				reader.close();
				// 获得Json
				return json;
			}
			catch (Exception ex)
			{
			}
		}
		// Returns null for unmounted storage or any read error. The constructor's isEmpty check
		// covers both null and an empty file.
		return null;
	}

	public final void setContext(Context ctx)
	{
		context = ctx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltelin.yunreader.notify.NotifyProvider#onResult(java.lang.String)
	 */
	@Override
	public final void onResult(String jsonStr)
	{
		if (parseNotifications(jsonStr, false))
		{
			String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator
					+ "yunreader" + File.separator + "notify.json";
			Logger.log("BookshelfNotify", "save()");
			try
			{
				OutputStream os = new FileOutputStream(filePath);
				OutputStreamWriter osw = new OutputStreamWriter(os);
				osw.write(jsonStr);
				osw.close();
				os.close();
			}
			catch (Exception ex)
			{
			}
			// Only active items of type 6 show a toast, with the title followed by the
			// notify_updated string.
			int size = notifications.size();

			for (int i = 0; i < size; ++i)
			{
				NotifyItem item = notifications.get(i);
				if (item.getType() == 6 && item.isActive())
				{
					String notification = item.getTitle()
							+ context.getResources().getString(R.string.notify_updated);
					Toast.makeText(context, notification, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public final String getRequestParams()
	{
		ChannelUtil.init(context);
		String memberId = ChannelUtil.getMemberId();
		String version = DeviceInfo.getVersionName(context);
		String channelCode = version.substring(version.lastIndexOf(".") + 1, version.length());
		// An empty member id is sent as 0. Otherwise only the form hashed by TextHasher with a
		// fixed key is sent.
		if (TextUtils.isEmpty(memberId))
			memberId = "0";
		else
			memberId = TextHasher.hash(memberId, "YOUR_MEMBER_KEY");
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("update_time", updateTime);
			jsonObject.put("member_id", memberId);
			jsonObject.put("channel", channelCode);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// A put error is printed and skipped, so the body may lack later fields but is still
		// returned.
		return jsonObject.toString();
	}
}
