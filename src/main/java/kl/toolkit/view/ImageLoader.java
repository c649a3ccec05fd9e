/*
 * A class that holds one image cache key and has no behaviour of its own.
 */
package kl.toolkit.view;

import kl.toolkit.cache.ImgCache;

public class ImageLoader {

	ImgCache.ImgKey mImgKey;
	
}
