/*
 * Tests LRU eviction and resizing, query-cache lookup by one parameter, and the null handling of
 * two DateTimeUtil conversions.
 */
package gov.va.med.cds.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class CacheMapsTest {

	@Test
	public void lruMapDropsTheLeastRecentlyUsedEntry() {
		LRUHashMap<String, String> map = new LRUHashMap<String, String>(2);
		map.put("a", "A");
		map.put("b", "B");
		// Reading a makes b the least recently used, so putting c, the third entry in a map of
		// capacity 2, evicts b.
		map.get("a");
		map.put("c", "C");
		assertFalse(map.containsKey("b"));
		assertTrue(map.containsKey("a") && map.containsKey("c"));

		// Shrinking to 1 keeps only the most recently used entry, c, and changes the threshold to
		// 1.
		map.reSize(1);
		assertEquals(1, map.getMapThreshold());
		assertEquals(Collections.singleton("c"), map.keySet());
	}

	@Test
	public void resultStoredWithAParameterMapIsFoundByOneNameAndValue() {
		QueryCache cache = new QueryCache();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("labTestFieldNum", new BigDecimal("12"));
		cache.put("labTests", params, Collections.<Object> singletonList("row"));

		// Rows stored under a query name and a parameter map are found by one parameter name and
		// value. A new BigDecimal 12 matches the stored 12, while 13 gives null.
		List<Object> found = cache.get("labTests", "labTestFieldNum", new BigDecimal("12"));
		assertEquals(Collections.singletonList("row"), found);
		assertNull(cache.get("labTests", "labTestFieldNum", new BigDecimal("13")));
	}

	@Test
	public void dateConversionsPassNullThrough() {
		assertNull(DateTimeUtil.convertDate2String(null));
		assertNull(DateTimeUtil.asLocalDate(null));
	}
}
