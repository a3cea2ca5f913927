/*
 * Reads one VistA lab row from an H2 table through VistaLabTestsUserType.nullSafeGet and checks
 * the lab tests it builds. First the query cache is filled under the session the type is handed,
 * with the templates, organizations and result elements it looks up for test field numbers 2, 4
 * and 6. The facility time zone map is set next. Only then is the row inserted, selected and
 * passed in. A field with no cached chemistry results falls through to the named query registered
 * on the session factory.
 */
package gov.va.med.cds.persistence.hibernate.common;

import static org.junit.Assert.assertEquals;

import gov.va.med.cds.util.QueryCacheManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionImplementor;
import org.junit.Test;
import org.springframework.orm.hibernate4.LocalSessionFactoryBuilder;

/**
 * A VistA lab row read into its lab tests. The lookups the type runs are answered from the query
 * cache, as after a first read; the chemistry results of test 4 come from the site database, which
 * has none, and the verifier of test 6 cannot be looked up, so test 6 is dropped.
 */
public class VistaLabTestsUserTypeTest {

	/**
	 * The same string names the query in the mapping and keys the cached chemistry results, so the
	 * two uses must stay equal.
	 */
	private static final String CHEMISTRY_RESULTS = "LabChemHemRead1.labTests.labTest.chemistryResults.chemistryResult";

	@Test
	public void everyTestWithChemistryResultsIsFilledFromItsRecordAndTheGlobal() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database open after its last connection closes, so
		// the session and the JDBC connection opened later see the same database and its LAB
		// table.
		dataSource.setURL("jdbc:h2:mem:vistalabs;DB_CLOSE_DELAY=-1");
		SessionFactory sessionFactory = new LocalSessionFactoryBuilder(dataSource)
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.addXML("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" "
						+ "\"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\"><hibernate-mapping>"
						+ "<sql-query name=\"" + CHEMISTRY_RESULTS + "\"><return-scalar column=\"R\" type=\"string\"/>"
						+ "select 'r' as R from dual where cast(:labTestFieldNum as int) = -cast(:siteSpecimen as int)"
						+ "</sql-query></hibernate-mapping>")
				.buildSessionFactory();
		Session session = sessionFactory.openSession();
		QueryCacheManager cache = QueryCacheManager.getInstance();
		for (String field : Arrays.asList("2", "4", "6")) {
			// Each of the three fields gets a labTest template with an empty chemistryResults
			// holder to fill.
			cache.put(session, "LabChemHemRead1.LabTestPromise.labTests", "labTestFieldNum", new BigDecimal(field),
					elements("<labTest><chemistryResults/></labTest>"));
		}
		for (String field : Arrays.asList("2", "6")) {
			// The performing organization 500 is cached only for fields 2 and 6; field 4 has none.
			cache.put(session, "labTests.labTest.chemistryResults.chemistryResult.performingOrganization",
					"labTestFieldNum", new BigDecimal(field), elements("<performingOrganization>500</performingOrganization>"));
		}
		String chemistryResult = "<chemistryResult><observationValue/><observationDate><literal/></observationDate>"
				+ "<referenceRange/><referenceLow/><referenceHigh/><criticalLow/><criticalHigh/><valueInterpretation/>"
				+ "<testIdentifier><displayText/><originalText/></testIdentifier><producerCode/>"
				+ "<observationUnits><code/><displayText/></observationUnits></chemistryResult>";
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Here the cache key is the whole parameter map: siteSpecimen 70 matches the value in
		// column C7 of the row, and labTestFieldNum the field number.
		params.put("siteSpecimen", new BigDecimal("70"));
		params.put("labTestFieldNum", new BigDecimal("2"));
		// Two result templates are cached for field 2, matching the two results asserted below,
		// and one for field 6.
		cache.put(session, CHEMISTRY_RESULTS, params, elements(chemistryResult, chemistryResult));
		params.put("labTestFieldNum", new BigDecimal("6"));
		cache.put(session, CHEMISTRY_RESULTS, params, elements(chemistryResult));

		HashMap<String, String> offsets = new HashMap<String, String>();
		// Facility 500 maps to -0500, the offset that ends the asserted observation date.
		offsets.put("500", "-0500");
		VistaTimeZoneOffset.setFacilityIdTimeZoneMap(offsets);
		Connection connection = dataSource.getConnection();
		connection.createStatement().execute("create table LAB (C0 varchar(99), C1 varchar(99), C2 varchar(9), "
				+ "C3 varchar(20), C4 varchar(9), C5 varchar(9), C6 varchar(9), C7 varchar(9), C8 varchar(20))");
		// C0 lists the tests as value^field^name triples separated by commas. C1 holds global
		// nodes, one per line, only for fields 2 and 6, so test 4 has no node. C3 holds the date
		// 3100512.103 and C8 the accession reference.
		connection.createStatement().execute("insert into LAB values ('140^4^SODIUM,3.0^2^GLUCOSE,1.0^6^POTASSIUM', "
				+ "'^LR(1,\"CH\",6899487.8899,2)=\"3.0^^1!83!84!^^!3.5!!!!!!mg/dL\"' || char(10) || "
				+ "'^LR(1,\"CH\",6899487.8899,6)=\"1.0^^^102\"', '500', '3100512.103', null, null, null, "
				+ "'70', 'CH 0512 7')");
		ResultSet row = connection.createStatement().executeQuery("select * from LAB");
		row.next();
		String[] columns = {"C0", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8"};

		// The owner is null; the column names follow the order the table was created with.
		Element labTests = (Element) new VistaLabTestsUserType().nullSafeGet(row, columns, (SessionImplementor) session, null);

		// Only field 2 remains: field 4 finds no chemistry results and field 6 is dropped.
		assertEquals(1, labTests.elements("labTest").size());
		Element labTest = labTests.element("labTest");
		assertEquals("CH 0512 7", labTest.elementText("fillerAccessionReference"));
		List<?> results = labTest.element("chemistryResults").elements("chemistryResult");
		assertEquals(2, results.size());
		Element glucose = (Element) results.get(0);
		assertEquals("3.0", glucose.elementText("observationValue"));
		// The glucose node carries a low of 3.5, no high and an empty flag field; for the value
		// 3.0 the expected range is >3.5 and the interpretation L.
		assertEquals(">3.5", glucose.elementText("referenceRange"));
		assertEquals("3.5", glucose.elementText("referenceLow"));
		assertEquals("L", glucose.elementText("valueInterpretation"));
		assertEquals("mg/dL", glucose.valueOf("observationUnits/code"));
		assertEquals("GLUCOSE", glucose.valueOf("testIdentifier/displayText"));
		// 3100512.103 is expected as 2010-05-12 10:30:00, followed by the -0500 offset of facility
		// 500.
		assertEquals("20100512103000-0500", glucose.valueOf("observationDate/literal"));
		assertEquals("500", glucose.elementText("performingOrganization"));
		session.close();
		connection.close();
		sessionFactory.close();
	}

	/**
	 * Parses each string into its root element and returns them as an unmodifiable list of Object,
	 * the form handed to cache.put.
	 */
	private static List<Object> elements(String... xml) throws Exception {
		Element[] elements = new Element[xml.length];
		for (int i = 0; i < xml.length; i++) {
			elements[i] = DocumentHelper.parseText(xml[i]).getRootElement();
		}
		return Collections.<Object> unmodifiableList(Arrays.<Object> asList((Object[]) elements));
	}
}
