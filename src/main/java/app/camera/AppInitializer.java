package app.camera;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * App-wide set-up, run by every DeviceController.initApp; only the first call does anything.
 */
public class AppInitializer {
	public static void init(Application app) {
		// The screens load and clear their images through Universal Image Loader.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
	}
}
