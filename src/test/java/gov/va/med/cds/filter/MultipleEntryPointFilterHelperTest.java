/*
 * Splits a two-entry-point filter into single-entry filters by the entry point list configured for
 * its filter id. It also checks that looking up a delegate for an entry point with no service is
 * refused.
 */
package gov.va.med.cds.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.internal.ClinicalDataServiceSynchronousInternalInterface;
import gov.va.med.cds.request.ValidationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.junit.Test;

public class MultipleEntryPointFilterHelperTest {

	private static final String FILTER = "<filter:filter xmlns:filter=\"filter\"><filterId>TWO</filterId>"
			+ "<entryPointFilter><domainEntryPoint>%s</domainEntryPoint></entryPointFilter>"
			+ "<entryPointFilter><domainEntryPoint>%s</domainEntryPoint></entryPointFilter></filter:filter>";

	@Test
	public void eachEntryPointGetsAFilterOfItsOwnInEitherOrder() {
		MultipleEntryPointFilterHelper helper = new MultipleEntryPointFilterHelper();
		// Filter TWO is configured with entry points A then B.
		helper.setMultipleEntryPointFilterId(Collections.singletonMap("TWO", Arrays.asList("A", "B")));

		// The same filter is tried with its entry point filters in both orders.
		for (String filter : Arrays.asList(String.format(FILTER, "A", "B"), String.format(FILTER, "B", "A"))) {
			List<SingleEntryPointFilterInfo> split = helper.convertMultipleEntryPointFilterToSingleEntryPointFilter(filter, "TWO");
			assertEquals(2, split.size());
			for (int i = 0; i < 2; i++) {
				String entryPoint = i == 0 ? "A" : "B";
				// The split follows the configured order A, B, whatever the document order.
				assertEquals(entryPoint, split.get(i).getDomainEntryPoint());
				Document single = helper.getDocument(split.get(i).getSingleEntryPointFilter());
				// Each piece is a whole filter document keeping exactly one entry point filter,
				// the one for its own entry point.
				assertEquals("1", single.valueOf("count(//entryPointFilter)"));
				assertEquals(entryPoint, single.valueOf("//domainEntryPoint"));
			}
		}
	}

	@Test
	public void anEntryPointWithNoDelegateIsRefused() {
		MultipleEntryPointFilterHelper helper = new MultipleEntryPointFilterHelper();
		// With an empty delegate map no entry point has a service, so the lookup throws
		// CANT_MATCH_TEMPLATE_TO_DELEGATE instead of returning nothing.
		helper.setFilterEntryPointDelegateMap(Collections.<String, List<ClinicalDataServiceSynchronousInternalInterface>> emptyMap());
		try {
			helper.getClinicalDataSynchronousServiceFromEntryPointFilterMap("A");
			fail();
		} catch (ValidationException e) {
			assertEquals(ErrorCodeEnum.CANT_MATCH_TEMPLATE_TO_DELEGATE, e.getErrorCode());
		}
	}
}
