package com.beltevex.ejabia.yawmiya;

import android.content.Context;
import android.preference.PreferenceManager;

final class ScreenUtils {
	private ScreenUtils() {
	}

	/** The width, in pixels, that the grid's column count was chosen for. */
	static int getBaseWidth(final Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.base_width);
	}

	/** Whether the grid fits its column count to its width: the settings checkbox, on by default. */
	static boolean shouldAdaptColumns(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.pref_adapt_columns_key), true);
	}
}
