/*
 * An ImageView that asks a memory bitmap cache for an image by key and shows it either at once,
 * when the cache returns it, or later through a response callback. Each setSource call replaces
 * the stored key and callback. A late callback from an earlier request is dropped when its URL no
 * longer matches the current key or when it is no longer the current callback. clearImg blocks
 * later callbacks from showing anything until the next setSource call.
 */
package kl.toolkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import kl.toolkit.cache.ImgCache;
import kl.toolkit.net.WbHttpHelper;
import kl.toolkit.util.Out;
import kl.toolkit.util.Tiffany;

/**
 * 异步载入图片
 */
public class ImageViewLoader extends ImageView {
	public ImageViewLoader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ImageViewLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageViewLoader(Context context) {
		super(context);
	}
	
	public ImageViewLoader(Context context, int width, int height) {
		super(context);
		// Sets fixed layout params, so the view has its size before it is added to a parent.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
		this.setLayoutParams(lp);
	}
	
	
	protected ImgCache.ImgKey mKey;
	protected ImgCache.BitmapInMemoryCache mCache;

	protected boolean isClear = false;
	
	/**
	 * The most recent callback; a response is shown only while its callback is still this one.
	 */
	protected WbHttpHelper.onResponse nowPtr;
	public void setSource(ImgCache.BitmapInMemoryCache cache, ImgCache.ImgKey key, boolean remain) {
		mKey = key;
		mCache = cache;
		isClear = false;
		// nowPtr is assigned while the arguments are evaluated, before getBitmap runs, so a
		// callback fired during that call already counts as current.
		Bitmap bitmap=cache.getBitmap(key.getWidth(),key.getHeight(), key.getUri(), nowPtr = new WbHttpHelper.onResponse() {

			@Override
			public void resultBack(Object result) {
			
				// The result is read as an array holding the URL at index 0 and either a byte
				// array or a Bitmap at index 1.
				Object [] objs = (Object[])result;
				
				//============ 下载结果不是指定的url,忽略掉 ===============
				String url = (String)objs[0];
				Out.print("resultBack:" + url);
				// The URL is compared with the encoded form of the current key's URI.
				if (mKey == null || url == null || (!url.equals(Tiffany.EncodeURL(mKey.getUri()))))
				{
					return ;
				}
				
				if(objs[1] instanceof byte[])
				{
					if (!isClear && this.equals(nowPtr)) {
						byte[] bytes = (byte[]) objs[1];
						// If the bytes cannot be decoded, decodeByteArray returns null, which
						// clears the image.
						setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
						
					}
					
				}
				else if(objs[1] instanceof Bitmap)
				{
					if (!isClear && this.equals(nowPtr)) {
						setImageBitmap((Bitmap)objs[1]);
					}
					
				}
			}
		},
		remain);
		// A bitmap that the cache already holds is shown at once.
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
	}
	
//==============================class ImageBack============================
	abstract class ImageBack implements WbHttpHelper.onResponse
	{
	}
	
	public void clearImg()
	{
		isClear = true;
		setImageBitmap(null);
	}
	
	public void setSource(ImgCache.BitmapInMemoryCache cache, ImgCache.ImgKey key) {
		setSource(cache, key, false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public Bitmap getBitmap() {
		Drawable to = getDrawable();
		// Returns null when there is no drawable or it is not a BitmapDrawable.
		if (to != null && to instanceof BitmapDrawable) {
			return ((BitmapDrawable) to).getBitmap();
		}
		return null;
	}
}
