package com.eltelin.yunreader.data;

import android.os.AsyncTask;

import com.eltelin.yunreader.advertisement.DeviceInfo;
import com.eltelin.yunreader.util.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class BookshelfUploadTask extends AsyncTask
{
	final BookshelfManager owner;

	/**
	 * Creates a new bookshelf upload task.
	 * 
	 * @param owner
	 *            The owner of this task.
	 */
	BookshelfUploadTask(BookshelfManager owner)
	{
		super();
		this.owner = owner;
	}

	/*
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected final Object doInBackground(Object... args)
	{
		// execute(String[]) passes the array itself as args, so this cast holds: element 0 is the
		// count before, element 1 the count after.
		String beforeCount = ((String[]) args)[0];
		String afterCount = ((String[]) args)[1];
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("before_count", beforeCount));
		params.add(new BasicNameValuePair("after_count", afterCount));
		// The device phone number and IMEI are sent along with the counts, so only over HTTPS.
		params.add(new BasicNameValuePair("phone_number", DeviceInfo.getPhoneNumber(owner.context)));
		params.add(new BasicNameValuePair("imei", DeviceInfo.getImei(owner.context)));
		params.add(new BasicNameValuePair("uploadedfile", "uploadedfile"));
		String url = "https://wap.reader.example/ebook/clients/upload_bookshelf";

		// Uploads the bookshelf.xml currently on disk, so changes not yet saved are not included.
		return HttpClient.uploadFile(url,BookshelfManager.bookshelfPath,params);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected final void onPostExecute(Object result)
	{
		super.onPostExecute(result);
	}

}
