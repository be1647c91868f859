// Stand-in for GPUImage's OpenGL pass (OpenGL ES through an EGL pixel buffer, which Robolectric
// lacks): it gives back the picture it was given and keeps the filter it was set with. Every other
// GPUImage class is the real one.
package renderer;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPUImage.class)
public class ShadowGPUImage {
	/** The renderer made last, so a run can read the filter a plugin built. */
	public static volatile ShadowGPUImage last;

	private Bitmap image;
	private GPUImageFilter filter;

	@Implementation
	protected void __constructor__(Context context) {
		last = this;
	}

	@Implementation
	protected void setImage(Bitmap bitmap) {
		image = bitmap;
	}

	@Implementation
	protected void setFilter(GPUImageFilter filter) {
		this.filter = filter;
	}

	@Implementation
	protected Bitmap getBitmapWithFilterApplied() {
		return image;
	}

	public GPUImageFilter getFilter() {
		return filter;
	}
}
