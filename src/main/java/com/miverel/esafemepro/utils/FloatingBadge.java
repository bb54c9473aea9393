/*
 * Shows an image as a small window drawn over other apps through WindowManager and takes it off
 * again. The constructor builds the ImageView. show places it at a pixel offset from the top-left
 * corner with a fixed size, and remove takes it off only while it is attached.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FloatingBadge  {

	protected Context context;
	protected ImageView imageView;
	protected int height;
	protected int width;

	/**
	 * Leaves every field null or zero for a subclass to set before show is called.
	 */
	protected FloatingBadge() {
		
	}

	public FloatingBadge(Context context, Drawable drawable, int height, int width) {
		this.context = context;

		this.height = height;
		this.width = width;

		if(drawable != null) {
			imageView = new ImageView(context);
			imageView.setImageDrawable(drawable);
		}
	}

	public void show(int x, int y) {

		final WindowManager.LayoutParams params;

		// From API 23 the window is an accessibility overlay, which needs the context of an
		// accessibility service; older versions use the system error window type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			params = new WindowManager.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		}
		else {
			params = new WindowManager.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		}

		params.gravity = Gravity.START | Gravity.TOP;
		params.x = x;
		params.y = y;
		params.height = height;
		params.width = width;

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// With a null drawable there is no view, so show does nothing; show must not be called
		// twice without a remove in between, because a view can be added only once.
		if(windowManager != null && imageView != null) {
			windowManager.addView(imageView, params);
		}
	}

	public void remove() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if(windowManager != null && imageView != null && imageView.getParent() != null) {
			windowManager.removeView(imageView);
		}
	}
	
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		// The catch also covers a null imageView left by a null drawable.
		try {
			imageView.setOnLongClickListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
