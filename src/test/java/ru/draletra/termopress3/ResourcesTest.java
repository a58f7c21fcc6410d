/*
 * Walks every nested type of R and, for each field whose name also names a packaged resource,
 * requires the runtime id to equal the field's constant.
 */
package ru.draletra.termopress3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The committed R class is the app's only R: every packaged resource must keep its id. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void packagedResourcesHaveTheIdsOfR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int packaged = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "ru.draletra.termopress3");
				// getIdentifier gives 0 for names the packaged resources lack, so such fields are
				// left uncompared.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), id);
					packaged++;
				}
			}
		}
		// Without this floor, a lookup that found nothing would pass with no comparisons.
		assertTrue(packaged > 250);
	}
}
