/*
 * Checks through reflection that each public field of AttrIds is static final and holds an int
 * array in strictly ascending order, and that there are exactly 6 * 26 = 156 of them.
 */
package app.attrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class AttrIdsTest {

	@Test
	public void everySetLoadsInAscendingOrder() throws Exception {

		int sets = 0;
		for (Field field : AttrIds.class.getFields()) {

			assertTrue(Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()));
			int[] ids = (int[]) field.get(null);
			for (int i = 1; i < ids.length; i++) {

				assertTrue(field.getName() + " at " + i, ids[i - 1] < ids[i]);
			}
			sets++;
		}
		assertEquals(6 * 26, sets);
		// An empty array never enters the order loop, so its length is asserted separately.
		assertEquals(0, AttrIds.attrSetDLower.length);
		assertEquals(29, AttrIds.attrSetALower.length);
	}
}
