/*
 * Robolectric test that inflates the teaser header, records each small and full bitmap the root
 * image view reports, sets a drawable and polls until the full one arrives, then checks one of
 * each came and the preview is a quarter of the full width.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.cewefotowelt.databinding.ViewTeaserHeaderBinding;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

@RunWith(RobolectricTestRunner.class)
public class TeaserHeaderTest {

	/** The start screen's teaser header: its image loads a small preview first, then the full image. */
	@Test
	public void teaserImageLoadsPreviewThenFullImage() throws Exception {
		ViewTeaserHeaderBinding binding = ViewTeaserHeaderBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()));
		assertNotNull(binding.viewTeaserHeaderImagePartnerLogo);

		List<Bitmap> small = new ArrayList<>();
		List<Bitmap> full = new ArrayList<>();
		// The binding's root is itself the image view.
		ViewResourceImage image = binding.getRoot();
		image.setOnImageLoaded(new ViewResourceImage.OnImageLoaded() {
			@Override
			public void onSmallImageLoaded(ViewResourceImage v, Bitmap bmp) {
				small.add(bmp);
			}

			@Override
			public void onFullImageLoaded(ViewResourceImage v, Bitmap bmp) {
				full.add(bmp);
			}
		});
		image.setImageResource(R.drawable.prod_sub_sofort);
		// At most 200 rounds of 10 ms, about two seconds; each round runs the tasks queued on the
		// main looper, and the loop ends once a full bitmap is recorded.
		for (int i = 0; i < 200 && full.isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}

		assertEquals(1, small.size());
		assertEquals(1, full.size());
		assertTrue(full.get(0).getWidth() > small.get(0).getWidth());
		// Integer division: a full width of 400 expects a small width of 100.
		assertEquals(full.get(0).getWidth() / 4, small.get(0).getWidth());
	}
}
