package com.zennoza.vbt;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.application.DCloudApplication;

/**
 * Ordinary DCloudApplication start-up plus one hook that runs only on the uni-app launcher
 * activity.
 */
public class DofMindApplication extends DCloudApplication {
	/** Sets the launcher orientation and, on Android 16+, extends uni-app to the navigation edge. */
	@Override public void onCreate() {
		super.onCreate();
		// The callback stays registered for the whole process. Only PandoraEntryActivity instances
		// are changed; every other activity returns at once.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (!(activity instanceof PandoraEntryActivity)) return;
				// Apply the configured orientation resource only to uni-app's launcher.
				activity.setRequestedOrientation(activity.getResources().getInteger(R.integer.dofmind_screen_orientation));
				// SDK level 36 is Android 16. Older releases keep the default layout and only get
				// the orientation.
				if (Build.VERSION.SDK_INT < 36) return;

				ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
				// Runs on every layout pass of this window, because insets are known only after
				// attach. Each step below changes state only when the value differs, so repeated
				// passes do nothing.
				decor.getViewTreeObserver().addOnGlobalLayoutListener(() ->
						extendUniAppToNavigationEdge(activity, decor));
			}
			@Override public void onActivityStarted(Activity activity) {}
			@Override public void onActivityResumed(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
	}

	/**
	 * Applies only when the activity content carries a bottom margin equal to the
	 * navigation bar inset; removing only that matching margin lets the WebView
	 * paint the gesture area. Otherwise this is inert.
	 */
	private static void extendUniAppToNavigationEdge(Activity activity, ViewGroup decor) {
		WindowInsets windowInsets = decor.getRootWindowInsets();
		// Null before the view is attached; a later layout pass tries again.
		if (windowInsets == null) return;
		int bottomInset = windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
		if (bottomInset == 0) return;

		View content = activity.findViewById(android.R.id.content);
		if (content != null && content.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins =
					(ViewGroup.MarginLayoutParams) content.getLayoutParams();
			if (margins.bottomMargin == bottomInset) {
				margins.bottomMargin = 0;
				content.setLayoutParams(margins);
			}
		}

		// Hide the empty bottom spacer in DecorView. It is recognizable by its exact inset
		// height and base color; every other decor view stays untouched.
		for (int i = 0; i < decor.getChildCount(); i++) {
			View child = decor.getChildAt(i);
			// All five shape tests must pass before the layout params and background are cast
			// below.
			if (!(child instanceof RelativeLayout) || child.getId() != View.NO_ID
					|| ((RelativeLayout) child).getChildCount() != 0
					|| !(child.getLayoutParams() instanceof FrameLayout.LayoutParams)
					|| !(child.getBackground() instanceof ColorDrawable)) continue;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
			if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM
					|| params.height != bottomInset
					|| ((ColorDrawable) child.getBackground()).getColor() != 0xFFFCFCFC) continue;
			if (child.getVisibility() != View.GONE) child.setVisibility(View.GONE);
		}

		// Clear the light navigation bar flag so the system draws its default contrast.
		int visibility = decor.getSystemUiVisibility();
		if ((visibility & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0) {
			decor.setSystemUiVisibility(visibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}
	}
}
