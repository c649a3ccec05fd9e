/*
 * Caches images in three levels keyed by ImgKey (uri, width, height): BitmapInMemoryCache holds
 * decoded bitmaps, ImgInMemoryCache holds raw bytes beneath it, and ImgDiskCache keeps files in
 * the app's private files directory. A miss in the bitmap cache falls through LruCache.create to
 * the byte cache, whose own create reads the disk file. When neither level has the image,
 * WbHttpHelper.getImg starts a download and null is returned. The bytes are later decoded on a
 * Bolts background task, saved to disk and handed to the queued listeners on the UI thread.
 */
package kl.toolkit.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import bolts.Continuation;
import bolts.Task;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import kl.toolkit.annotation.WaitForImporovement;
import kl.toolkit.net.WbHttpHelper;
import kl.toolkit.util.Out;
import kl.toolkit.util.Tiffany;

/**
 * remain img cache
 */
@WaitForImporovement(description = "\ufffd\ufffd\u04f2\ufffd\u033a\ufffdbyte[]\ufffd\ufffd\ufffd\u037c\u01ac\ufffd\ufffd\ufffd\ufffd\u04e6\ufffd\ufffd\ufffd\ufffd\ufffd\u07f3\u0323\ufffd\ufffd\ufffd\ufffd\ufffdui\ufffd\ufffd\ufffd\ufffd")
public class ImgCache {

	public static class BitmapInMemoryCache extends LruCache<ImgKey, Bitmap> {

		/**
		 * Holds the listeners waiting on each key. getBitmap adds to the list, and either a hit or
		 * the start of a download removes it, so one download serves every caller queued for the
		 * same key.
		 */
		private HashMap<ImgKey, List<WbHttpHelper.onResponse>> mListeners = new HashMap<ImgCache.ImgKey, List<WbHttpHelper.onResponse>>();
		/**
		 * Carries getBitmap's remain flag into create, which LruCache.get runs on the calling
		 * thread; create unboxes it, so getBitmap must set it before get.
		 */
		ThreadLocal<Boolean> mRemain = new ThreadLocal<Boolean>();
		Context mContext;
		private ImgInMemoryCache mBsCache;
		private ImgDiskCache mDiskCache;

		public BitmapInMemoryCache(Context context, int maxSize) {
			super(maxSize);
			mContext = context;
			// The byte cache is limited to 1024*1024 units as counted by its sizeOf, which is
			// about one megabyte.
			mBsCache = new ImgInMemoryCache(mContext, 1024 * 1024);// 1m
			mDiskCache = new ImgDiskCache(mContext);
		}

		/*
		 * size of the uri bytes, the bitmap bytes and 8 extra bytes
		 */
		protected int sizeOf(ImgKey key, Bitmap value) {
			// Sizes are in bytes, so maxSize is a byte budget: a 40-byte uri with a 100x100
			// ARGB_8888 bitmap (40000 bytes) counts as 40048.
			return key.getUri().getBytes().length + value.getByteCount() + 8;
		};

		/**
		 * not return shape of bitmap if not want.
		 */
		public Bitmap getBitmap(int width, int height, String uri,
				final WbHttpHelper.onResponse listener, boolean remain) {

			Bitmap result = null;
			if (Tiffany.isStringEmpty(uri)) {
				return null;
			}

			// Set before get, because on a miss create reads this flag on the same thread.
			mRemain.set(remain);
			// The key uses the encoded uri, so files and listeners are matched by the encoded
			// form.
			uri = Tiffany.EncodeURL(uri);
			final ImgKey key = new ImgKey(uri, width, height);

			// The listener is queued before the lookup so that create, if it downloads, takes it
			// along with the rest.
			if (mListeners.containsKey(key)) {
				mListeners.get(key).add(listener);
			} else {
				List<WbHttpHelper.onResponse> list = new LinkedList<WbHttpHelper.onResponse>();
				list.add(listener);
				mListeners.put(key, list);
			}

			// from memory
			final Bitmap rlt_bitmap = get(key);

			// recycled
			if (rlt_bitmap != null && rlt_bitmap.isRecycled()) {
				// remove reports evicted as false to entryRemoved, which recycles the old value;
				// the following get rebuilds the bitmap through create.
				remove(key);
				Out.print(this,"from get");
				result = get(key);

			} else if (rlt_bitmap != null && (!rlt_bitmap.isRecycled())) {// its normal

				// On a hit the queued listeners are dropped without being called, and the caller
				// uses the returned bitmap instead.
				mListeners.remove(key);

				result = rlt_bitmap;

			} else {// get img async
				result = null;
			}

			return result;
		}

		public Bitmap getBitmap(int width, int height, String uri,
				final WbHttpHelper.onResponse listener) {
			return getBitmap(width, height, uri, listener, false);
		}

		@Override
		protected Bitmap create(final ImgKey key) {
			// Byte-cache lookup, which reads the disk file on its own miss.
			byte[] bs = mBsCache.get(key);
			if (bs != null) {// disk is hitted,getBitmap
				return BitmapFactory.decodeByteArray(bs, 0, bs.length);
			}
			// from server
			final List<WbHttpHelper.onResponse> list_listener = mListeners
					.remove(key);
			final boolean remain = mRemain.get();
			// Reset after reading, so a later create on this thread that had no new getBitmap sees
			// false.
			mRemain.set(false);
			// The whole listener list was taken above, so later getBitmap calls for this key start
			// a new list and, on a miss, a new download; with no list nothing is downloaded.
			if (list_listener != null) {
				Out.printInfo("getImg:" + Thread.currentThread().getName()+",id:"+Thread.currentThread().getId());
				WbHttpHelper.getImg(key.uri, new WbHttpHelper.onImageBack() {

					@Override
					public void resultBack(final String url, final byte[] content) {
						Task.callInBackground(new Callable<Bitmap>() {

							@Override
							public Bitmap call() throws Exception {
								Bitmap rlt_bit = null;
								BitmapFactory.Options options = null;

								if (content != null) {
									options = new BitmapFactory.Options();
									// A value of -1 in either dimension means full size with no
									// downsampling.
									if (key.height != -1 && key.width != -1) {
										// This bounds-only pass fills outWidth and outHeight
										// without allocating pixels.
										options.inJustDecodeBounds = true;// did not really decode
										BitmapFactory
												.decodeByteArray(content, 0,
														content.length, options);
										// The image is downsampled only when both sides exceed the
										// target, by the height ratio rounded up: an image 800
										// pixels high for a key of height 200 gives inSampleSize
										// 4.
										if (options.outHeight > key.height
												&& options.outWidth > key.width) {
											options.inSampleSize = (int) Math
													.ceil((double) options.outHeight
															/ key.height);
										}

										options.inJustDecodeBounds = false;

									}

									rlt_bit = BitmapFactory.decodeByteArray(
											content, 0, content.length, options);

									// Saved under the sized file name, so later lookups for the
									// same size hit the disk.
									mDiskCache.saveBitmap(key.uri, rlt_bit,
											key.height, key.width);
									// With remain set, the decoded and possibly downsampled bitmap
									// is also written under the unsized name used by -1,-1 keys.
									if (remain && key.height != -1
											&& key.width != -1) {

										mDiskCache.saveBitmap(key.uri, rlt_bit,
												-1, -1);
									}
								}
								return rlt_bit;
							}
						}).continueWith(new Continuation<Bitmap, Void>() {

							@Override
							public Void then(Task<Bitmap> task)
									throws Exception {

								Out.printInfo(url + " continue "+Thread.currentThread().getName()+",id:"+Thread.currentThread().getId());
								// A null result, from missing content or a failed decode, calls no
								// listener.
								Bitmap bitmap = task.getResult();
								if (bitmap != null) {
									// Listeners receive an Object[] of {url, bitmap} and run on
									// the UI thread because of the executor passed below.
									Object[] objs = new Object[2];
									objs[0] = url;
									objs[1] = bitmap;
									for (WbHttpHelper.onResponse callback : list_listener) {
										callback.resultBack(objs);
									}
									Out.printInfo(url + " return");
								}
								
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					}
				});

			}

			// Returning null means LruCache stores nothing; the downloaded image reaches the
			// caches through the disk file on a later get.
			return null;
		}

		@Override
		protected void entryRemoved(boolean evicted, ImgKey key,
				Bitmap oldValue, Bitmap newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			Out.print("recyle:" + key + "now count:" + size());
			// Only explicit removals and replacements recycle the old bitmap; LRU evictions leave
			// it unrecycled.
			if (!evicted) {
				oldValue.recycle();
			}
		}

	}

	public static class ImgInMemoryCache extends LruCache<ImgKey, byte[]> {

		Context mContext;
		ImgDiskCache diskCache;

		public ImgInMemoryCache(Context context, int maxSize) {
			super(maxSize);
			mContext = context;
			diskCache = new ImgDiskCache(mContext);
		}

		@Override
		public int sizeOf(ImgKey key, byte[] value) {

			// Uses the same byte accounting as the bitmap cache: uri bytes plus array length plus
			// 8.
			return key.getUri().getBytes().length + value.length + 8;
		}

		@Override
		protected byte[] create(ImgKey key) {
			// A missing file gives null, which LruCache does not store, so a later get tries the
			// disk again.
			byte[] bs = diskCache.getImgInBsFrom(key.getUri(), key.getHeight(),
					key.getWidth());

			return bs;
		}

	}

	public static class ImgDiskCache {
		public static final String CACHE_PATH = "cache";

		private Context context;

		public ImgDiskCache(Context context) {
			this.context = context;
		}

		/**
		 * get bitmap from the name
		 * 
		 * @return
		 */
		public Bitmap getBitmap(String key, int height, int width) {
			Bitmap bitmap = null;

			try {
				FileInputStream inputStream = context
						.openFileInput(getFileName(key, height, width));
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch (IOException e) {
			}
			return bitmap;
		}

		public byte[] getImgInBsFrom(String uri, int height, int width) {
			byte[] rlt = null;

			try {
				File file = context.getFileStreamPath(getFileName(uri, height,
						width));

				FileInputStream is = new FileInputStream(file);
				// The buffer is sized to the file length and filled by a single read call.
				rlt = new byte[(int) file.length()];
				is.read(rlt);
				is.close();

			} catch (FileNotFoundException e) {
				rlt = null;
			} catch (IOException e) {
				e.printStackTrace();
				rlt = null;
			}

			return rlt;
		}

		/**
		 * add bitmap
		 * 
		 * @param key
		 * @param bitmap
		 */
		public String saveBitmap(String key, Bitmap bitmap, int height, int width) {
			String name = getFileName(key, height, width);
			// Any existing file with the same name is deleted before the new one is written.
			String[] names = context.fileList();
			for (String string : names) {
				if (string.equals(name)) {
					context.deleteFile(name);
				}
			}

			FileOutputStream out;
			try {
				out = context.openFileOutput(name, Context.MODE_PRIVATE);
				BufferedOutputStream bufferedOut = new BufferedOutputStream(
						out, 1024 * 16);// 16k
				String extension = getExtensionName(name);

				// The extension of the generated name decides the format: .png or .PNG gives PNG,
				// and anything else, .cache included, gives JPEG at quality 100.
				if (Tiffany.isStringEmpty(extension)
						|| !(extension.equals(".png") || extension.equals(".PNG"))) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOut);
				} else {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOut);
				}
				bufferedOut.flush();
				bufferedOut.close();
				out.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Out.print(e);
				e.printStackTrace();
			}

			// Always returns null; the file name is not reported to the caller.
			return null;
		}

		/**
		 * always returns null
		 * 
		 * @param context
		 * @param key
		 * @param height
		 * @param width
		 * @return
		 */
		public static Uri toUri(Context context, String key, int height,
				int width) {
			return null;
		}

		/**
		 * file name built from the hash of the key, the size when neither
		 * height nor width is -1, and the extension of the key
		 * 
		 * @param key
		 * @param width
		 * @param height
		 * @return
		 */
		public static String getFileName(String key, int height, int width) {
			// For key "a/b.jpg" with height 100 and width 200 this yields "c", then the key's
			// hashCode, then "_200_100.jpg". Width comes before height, and a negative hash keeps
			// its minus sign.
			String suffix = getExtensionName(key);
			if (height != -1 && width != -1) {
				suffix = "_" + width + "_" + height + suffix;
			}
			return "c" + key.hashCode() + suffix;
		}

		/**
		 * extension from the last '.' on, ".cache" if the last part has none
		 * 
		 * @param name
		 * @return if name is empty ,return empty string
		 */
		public static String getExtensionName(String name) {
			if (Tiffany.isStringEmpty(name)) {
				return "";
			} else {

				// Example: "x.jpg" gives ".jpg", and a name with no dot after its last '/' gives
				// ".cache".
				int lastDot = name.lastIndexOf(".", name.length());
				if (-1 == lastDot || lastDot < name.lastIndexOf("/")) {
					return ".cache";
				} else {

					// The result is everything from the last dot on, so "a.jpg?x=1" gives
					// ".jpg?x=1".
					return name.substring(lastDot);

				}

			}

		}

		protected static String getFileName(String key) {
			return getFileName(key, -1, -1);
		}

		/**
		 * delete all files in the app files dir
		 */
		public void wipeAllImg() {
			deleteFile(context.getFilesDir());
		}

		private void deleteFile(File file) {

			// Recurses into directories but deletes only files, so the directories themselves
			// remain.
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					deleteFile(f);
				}
			} else {
				file.delete();
			}
		}

	}

	public static class ImgKey {
		int width;
		int height;
		String uri;

		public ImgKey(String uri, int width, int height) {
			this.width = width;
			this.height = height;
			this.uri = uri;
		}

		public String getUri() {
			return uri;
		}

		/**
		 * Changing uri, width or height of a key already in a cache changes its hash, and that
		 * entry can then no longer be found.
		 */
		public void setUri(String uri) {
			this.uri = uri;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		/**
		 * hashCode and equals both derive from toString, so keys with the same uri, width and
		 * height are equal.
		 */
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ImgKey && toString().equals(obj.toString());
		}

		public String toString() {
			// For example, uri "u" with width 200 and height 100 gives "u_200*100".
			return uri + "_" + width + "*" + height;
		}
	}
}
