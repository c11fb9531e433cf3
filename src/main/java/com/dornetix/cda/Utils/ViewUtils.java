/*
 * Tints image drawables, recolors a view's GradientDrawable background and finds a view's edges
 * relative to an ancestor. The relative-position getters climb the parent chain and add each
 * level's offset until they reach the given ancestor, or the root view when it is null. The bottom
 * and right edges then add height and width to top and left.
 */
package com.dornetix.cda.Utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dornetix.cda.Helpers.ThemeStorage;

public class ViewUtils {

	/**
	 * Throws if the ImageView has no drawable, because getDrawable() is used without a check.
	 */
	public static void setTint(ImageView imageView, int FilterColor){
	    imageView.getDrawable().setColorFilter(FilterColor, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Changes the color of the view background to the color provided.
	 * 
	 * @param view
	 * @param color
	 */
	public static void setBackgroundColor(View view, int color) {
		// A background that is present but is not a GradientDrawable makes the cast throw
		// ClassCastException. A view with no background is left unchanged.
		if (view != null && view.getBackground() != null)
			((GradientDrawable) view.getBackground()).setColor(color);
	}

	public static int getBottomRelativeTo(View view, View relativeToView) {
		return getTopRelativeTo(view, relativeToView) + view.getHeight();
	}

	public static int getLeftRelativeTo(View view, View relativeToView) {
		if (relativeToView == null)
			relativeToView = view.getRootView();
		// relativeToView should be an ancestor of view. Example: a view at left 10 inside a parent
		// at left 20, whose parent is relativeToView, gives 10 + 20 = 30.
		if (view.getParent() == relativeToView)
			return view.getLeft();
		else {
			int offSet = getLeftRelativeTo((View) (view.getParent()), relativeToView);
			return view.getLeft() + offSet;
		}
	}

	public static int getRightRelativeTo(View view, View relativeToView) {
		return getLeftRelativeTo(view, relativeToView) + view.getWidth();
	}

	public static int getTopRelativeTo(View view, View relativeToView) {
		if (relativeToView == null)
			relativeToView = view.getRootView();
		// Same climb as getLeftRelativeTo, but it adds getTop() at each level.
		if (view.getParent() == relativeToView)
			return view.getTop();
		else {
			int offSet = getTopRelativeTo((View) (view.getParent()), relativeToView);
			return view.getTop() + offSet;
		}
	}

	// Tints with the theme's primary color; customColor is not used
	public static void setDrawableTint(Drawable icon, int customColor)
	{
		// mutate() is not called, so the filter goes on the drawable object that was passed in.
		Drawable mutate = icon;
		mutate.setColorFilter(new PorterDuffColorFilter(ThemeStorage.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP));
	}

}
