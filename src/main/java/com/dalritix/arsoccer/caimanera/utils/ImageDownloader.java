package com.dalritix.arsoccer.caimanera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image in the background and shows it in an ImageView. On failure the view keeps what
 * it shows.
 */
public class ImageDownloader
{
	public void download(final String url, final ImageView imageView)
	{
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				try
				{
					InputStream in = new URL(url).openStream();
					try
					{
						return BitmapFactory.decodeStream(in);
					}
					finally
					{
						in.close();
					}
				}
				catch (Exception e)
				{
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
			}
		}.execute();
	}
}
