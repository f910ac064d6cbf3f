/*
 * Checks under Robolectric that the application locks the launcher activity to portrait while
 * other activities keep an unspecified orientation. It also checks what a layout pass does on SDK
 * 36 once the window has a bottom navigation-bar inset: the content's bottom margin drops to zero,
 * a childless bottom view of the spacer color is hidden, and the light-navigation-bar flag is
 * cleared. launch fakes SDK_INT and builds a decor with all three set, showNavigationBar feeds in
 * the inset, and layoutPass lets a traversal run. The SDK override lives in a static field shared
 * by the whole run, so it is put back after every test.
 */
package com.zennoza.vbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.dcloud.PandoraEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DofMindApplicationTest {
	/**
	 * One value for three things: the starting bottom margin, each spacer's height and the
	 * navigation bar's height, so "unchanged" means the margin is still 48.
	 */
	private static final int INSET = 48;
	private static final int SPACER_COLOR = 0xFFFCFCFC;
	/**
	 * Read when the test instance is built, before any test fakes SDK_INT, so restoreSdk can put
	 * the real level back.
	 */
	private final int sdk = Build.VERSION.SDK_INT;
	private ViewGroup decor;
	private ViewGroup.MarginLayoutParams content;
	private View spacer;
	private View otherColor;
	private View withChild;

	@After public void restoreSdk() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	@Test public void launcherGetsConfiguredOrientation() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof DofMindApplication);
		Activity launcher = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launcher.getRequestedOrientation());
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, other.getRequestedOrientation());
	}

	@Test public void android16LayoutPassExtendsToNavigationEdge() {
		launch(36);
		layoutPass();
		// With no navigation inset yet, the pass must leave margin, spacer and flag just as launch
		// set them.
		assertUnchanged("a zero inset changes nothing");

		showNavigationBar();
		layoutPass();
		assertEquals(0, content.bottomMargin);
		assertEquals(View.GONE, spacer.getVisibility());
		// Only a view of exactly SPACER_COLOR with no children is hidden; the black one and the
		// one holding a child stay visible.
		assertEquals(View.VISIBLE, otherColor.getVisibility());
		assertEquals(View.VISIBLE, withChild.getVisibility());
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
	}

	@Test public void belowAndroid16NothingChanges() {
		launch(35);
		showNavigationBar();
		layoutPass();
		assertUnchanged("SDK 35 changes nothing");
	}

	private void launch(int sdkInt) {
		// SDK_INT is set before the activity is built so that code reading it during setup sees
		// the faked level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
		Activity activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
		decor = (ViewGroup) activity.getWindow().getDecorView();
		View contentView = activity.findViewById(android.R.id.content);
		content = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
		// The margin is written and then handed back through setLayoutParams so the view takes the
		// new value.
		content.bottomMargin = INSET;
		contentView.setLayoutParams(content);
		spacer = addSpacer(SPACER_COLOR);
		otherColor = addSpacer(0xFF000000);
		withChild = addSpacer(SPACER_COLOR);
		((ViewGroup) withChild).addView(new View(activity));
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
	}

	private View addSpacer(int color) {
		RelativeLayout view = new RelativeLayout(decor.getContext());
		view.setBackground(new ColorDrawable(color));
		// Full width, INSET tall and pinned to the bottom, so each spacer covers the strip the
		// navigation bar will take.
		decor.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, INSET, Gravity.BOTTOM));
		return view;
	}

	/** Gives the window a navigation bar of INSET pixels at its bottom, as the system would. */
	private void showNavigationBar() {
		ViewRootImpl root = decor.getViewRootImpl();
		// Starts from the controller's current state and adds a navigation-bar source whose frame
		// covers the decor's bottom INSET rows, e.g. from height - 48 down to height.
		InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
		int type = WindowInsets.Type.navigationBars();
		state.getOrCreateSource(InsetsSource.createId(null, 0, type), type)
				.setFrame(0, decor.getHeight() - INSET, decor.getWidth(), decor.getHeight());
		root.getInsetsController().onStateChanged(state);
	}

	private void layoutPass() {
		decor.requestLayout();
		// Idling runs the traversal that requestLayout posted, so the code under test has reacted
		// before the asserts read the views.
		ShadowLooper.idleMainLooper();
	}

	private void assertUnchanged(String message) {
		assertEquals(message, INSET, content.bottomMargin);
		assertEquals(message, View.VISIBLE, spacer.getVisibility());
		// The mask keeps only the light-navigation-bar bit, so other flags set by the app don't
		// affect the check.
		assertEquals(message, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR,
				decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
	}
}
