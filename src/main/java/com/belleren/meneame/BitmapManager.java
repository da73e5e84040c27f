package com.belleren.meneame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Carga imágenes remotas en ImageViews. Mientras se descarga una imagen se muestra el placeholder;
 * cada vista recuerda en su tag la URL que quiere ahora (las filas se reciclan), de modo que una
 * descarga solo se pone en la vista si esta sigue queriendo esa URL.
 */
public enum BitmapManager {
	/**
	 * An enum with one constant, so the cache, the handler and the placeholder are shared by every
	 * caller in the process.
	 */
	INSTANCE;

	/**
	 * Synchronized because download threads write while the main thread reads. Keys are the URL
	 * alone, so the first size loaded for a URL is what later calls get, whatever size they ask
	 * for.
	 */
	private final Map<String, Bitmap> mCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Bitmap mPlaceholder;

	public void setPlaceholder(Bitmap pPlaceholder) {
		mPlaceholder = pPlaceholder;
	}

	/**
	 * Una URL en caché se muestra en el acto; si no, se descarga en otro hilo, se escala a
	 * pWidth x pHeight y se guarda en caché. Una URL null o una descarga fallida dejan el
	 * placeholder.
	 */
	public void loadBitmap(Context pContext, final String pUrl, final ImageView pImageView,
			final int pWidth, final int pHeight) {
		// The tag is set before anything else, even to null, so an older download for this
		// recycled view sees a different tag and leaves the view alone.
		pImageView.setTag(pUrl);
		Bitmap cached = pUrl == null ? null : mCache.get(pUrl);
		if (cached != null) {
			pImageView.setImageBitmap(cached);
			return;
		}
		pImageView.setImageBitmap(mPlaceholder);
		if (pUrl == null)
			return;

		new Thread() {
			public void run() {
				try {
					InputStream is = new URL(pUrl).openStream();
					Bitmap decoded = BitmapFactory.decodeStream(is);
					is.close();
					if (decoded == null)
						return;
					// The size is set exactly as asked, without keeping the aspect ratio: a
					// 400x300 image with 64, 64 becomes 64x64.
					final Bitmap bitmap = Bitmap.createScaledBitmap(decoded, pWidth, pHeight, true);
					mCache.put(pUrl, bitmap);
					mHandler.post(new Runnable() {
						public void run() {
							// This runs on the main thread, just before the view is set. While the
							// download ran, the view may have been bound to another URL.
							if (pUrl.equals(pImageView.getTag()))
								pImageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					// Se queda el placeholder.
				}
			}
		}.start();
	}
}
