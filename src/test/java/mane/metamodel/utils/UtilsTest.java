/*
 * Checks which cardinality strings Utils accepts: positive numbers, ranges written "n_m", open
 * ranges written "n_*", and special signs, and what the split methods return for them.
 */
package mane.metamodel.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void cardinalityForms() {
		assertTrue(Utils.cardIsNumber("12"));
		assertTrue(Utils.cardIsNumberRange("2_10"));
		// For "2_10", the range splits into its bounds 2 and 10, and the open range "3_*" splits
		// into its lower bound 3.
		assertArrayEquals(new int[] {2, 10}, Utils.splitNumberRange("2_10"));
		assertTrue(Utils.cardIsNumberToInfiniteRange("3_*"));
		assertEquals(3, Utils.splitNumberToInfinitRange("3_*"));
		assertTrue(Utils.cardIsSpecialSign("+"));
	}

	@Test
	void cardinalityFormsRefused() {
		// Zero is refused both as a number and as a range start; for a form that doesn't match,
		// splitNumberRange gives null and splitNumberToInfinitRange gives -1.
		assertFalse(Utils.cardIsNumber("0"));
		assertFalse(Utils.cardIsNumber("1_2"));
		assertFalse(Utils.cardIsNumberRange("0_2"));
		assertFalse(Utils.cardIsNumberRange("1_*"));
		assertNull(Utils.splitNumberRange("1_*"));
		assertFalse(Utils.cardIsNumberToInfiniteRange("1_2"));
		assertEquals(-1, Utils.splitNumberToInfinitRange("*"));
		assertFalse(Utils.cardIsSpecialSign("*"));
	}
}
