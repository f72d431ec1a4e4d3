/*
 * Builds the launcher activity, waits until every adapter item has a row, then reports and renders
 * it. It prints the status of the 1614092705 manager, the row and column counts, and each row's
 * title and status.
 */
package com.beltevex.ejabia.yawmiya;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app's launcher activity as Android does, from the
 * manifest's launcher entry, lets it load or expand its playlist, prints the titles that its grid
 * shows and writes its screen to target/screen.png. Not a test: surefire runs it only when asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final AndroidHost host = new AndroidHost();
		// The cache service is brought up before the activity, as in PlayerActivityTest.
		host.service(AudioCacheService.class);
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is resolved from the launch intent, so this runs whichever activity the
		// manifest's launcher names.
		final Activity activity = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.track_grid);
		// Waits until the rows match the adapter's count, e.g. 3 items give 3 rows. A playlist
		// with no tracks would never satisfy the check.
		host.waitFor(() -> grid.getChildCount() > 0 && grid.getChildCount() == grid.getAdapter().getItemCount());

		// The status always comes from the 1614092705 manager, whichever activity was launched.
		System.out.println("Playlist " + Audioplayer_1614092705_18bdb54666_PlaylistManager.readStatus(activity) + ", "
				+ grid.getChildCount() + " tracks in " + ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns:");
		for (int i = 0; i < grid.getChildCount(); i++) {
			final View row = grid.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.track_title)).getText()
					+ " (" + ((TextView) row.findViewById(R.id.track_status)).getText() + ")");
		}

		final View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw render real pixels. The bitmap takes the decor view's
		// size, which must be above zero for createBitmap.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory.
		final File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
