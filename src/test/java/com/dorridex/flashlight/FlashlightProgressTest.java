/*
 * Draws a FlashlightProgress into a 232 by 40 bitmap with native graphics and samples pixels to
 * check that the thumb sits at progress over max along the padded track. The expected colours are
 * the flat colours of the two drawables, so changing either image breaks the test.
 */
package com.dorridex.flashlight;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightProgressTest {
	private static final int BACKGROUND = 0xFF555555; // res/drawable/flashlightprogress_pro_icon.png
	private static final int THUMB = 0xFFFF9800; // res/drawable/jog.png

	@Test
	public void drawsTheThumbAtProgressOverMaxAcrossThePaddedTrack() {
		FlashlightProgress progress = new FlashlightProgress(RuntimeEnvironment.getApplication());
		progress.setMax(100);
		progress.setProgress(50);
		// Measure and layout give the view its size; drawing before them would use a view of zero
		// size.
		progress.measure(View.MeasureSpec.makeMeasureSpec(232, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		progress.layout(0, 0, 232, 40);
		Bitmap bitmap = Bitmap.createBitmap(232, 40, Bitmap.Config.ARGB_8888);
		progress.draw(new Canvas(bitmap));

		// Padding 16 leaves a 200 px track, so the 24 px thumb starts at 16 + 100 = 116.
		assertEquals(BACKGROUND, bitmap.getPixel(1, 1));
		assertEquals(BACKGROUND, bitmap.getPixel(115, 20));
		assertEquals(THUMB, bitmap.getPixel(116, 20));
		// The 24 px thumb covers x 116 to 139, so x 140 is background again.
		assertEquals(THUMB, bitmap.getPixel(139, 20));
		assertEquals(BACKGROUND, bitmap.getPixel(140, 20));
		assertEquals(BACKGROUND, bitmap.getPixel(120, 2));
	}
}
