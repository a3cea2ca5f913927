/*
 * Drives each Hibernate user type directly through nullSafeSet and nullSafeGet on plain JDBC
 * statements, against one in-memory H2 table V with two text columns, a double and a timestamp.
 * write empties the table and inserts one row through the type; read and select fetch that row
 * back. Each test therefore checks both what lands in the columns and what the type rebuilds.
 * Parameters are passed as Properties, the way a mapping supplies them.
 */
package gov.va.med.cds.persistence.hibernate.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.va.med.cds.template.generated.basedatatypes.HL72PersonName;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.type.CompositeCustomType;
import org.hibernate.type.CustomType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;
import org.hibernate.usertype.UserType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each user type writes a value into an in-memory H2 table and reads it back, as Hibernate calls
 * them for a mapped property.
 */
public class UserTypesTest {

	/**
	 * The database has no close delay, so closing the connection in dropTable discards table V and
	 * each test starts with a new, empty table.
	 */
	private Connection connection;

	@Before
	public void createTable() throws Exception {
		connection = DriverManager.getConnection("jdbc:h2:mem:usertypes");
		connection.createStatement().execute("create table V (C1 varchar(40), C2 varchar(40), N double, T timestamp)");
	}

	@After
	public void dropTable() throws Exception {
		connection.close();
	}

	@Test
	public void dom4jDateIsWrittenAsUtcAndReadBackAsTheSameInstant() throws Exception {
		// The JVM default zone is set to Chicago and restored in finally. The -0600 text read back
		// below follows that zone, and later tests would otherwise run under the changed default.
		TimeZone jvmZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
		try {
			Dom4jDateUserType type = new Dom4jDateUserType();
			type.setParameterValues(properties("dateFormat", "yyyy-MM-dd'T'HH:mm:ssZZ"));
			write("T", type, element("2010-01-01T08:00:00-08:00"));
			// 08:00 at -08:00 is 16:00 UTC, which is the stored value. Read back, it becomes 10:00
			// at -0600, the same instant.
			assertEquals("2010-01-01 16:00:00", select("cast(T as varchar)"));
			assertEquals("2010-01-01T10:00:00-0600", ((Element) read(type, "T")).getText());
		} finally {
			TimeZone.setDefault(jvmZone);
		}
	}

	@Test
	public void dom4jLiteralKeepsItsTextAndItsUtcTime() throws Exception {
		Dom4jLiteralWithUTCUserType type = new Dom4jLiteralWithUTCUserType();
		type.setParameterValues(properties("dateFormat", "yyyyMMddHHmmssZ"));
		// C1 keeps the literal text and T its UTC time. 23:59:59 at -0600 is 05:59:59 UTC on the
		// next day.
		write("C1, T", type, element("20071231235959-0600"));
		assertEquals("2008-01-01 05:59:59", select("cast(T as varchar)"));
		assertEquals("20071231235959-0600", ((Element) read(type, "C1", "T")).getText());
	}

	@Test
	public void pointInTimeTypesKeepTheLiteralAndItsNumericValue() throws Exception {
		Dom4jPointInTimeUserType dom4jType = new Dom4jPointInTimeUserType();
		dom4jType.setParameterValues(properties("setValues", "all"));
		// With setValues=all, the composite exposes two properties: the literal and a number.
		assertEquals(2, dom4jType.getPropertyTypes().length);
		write("C1, N", dom4jType, element("20071231235959.999-0600"));
		// The numeric column holds six digits after the point. The .999 of the literal survives
		// only in the text column.
		assertEquals("3071231.235959", select("N"));
		assertEquals("20071231235959.999-0600", ((Element) read(dom4jType, "C1", "N")).getText());

		PointInTimeUserType type = new PointInTimeUserType();
		type.setParameterValues(properties("setValues", "all"));
		assertEquals(2, type.getPropertyTypes().length);
		gov.va.med.cds.template.generated.basedatatypes.PointInTime pointInTime = new gov.va.med.cds.template.generated.basedatatypes.PointInTime();
		pointInTime.setLiteral("20100512");
		write("C1, N", type, pointInTime);
		// A date-only literal yields a number whose fraction is zero.
		assertEquals("3100512.0", select("N"));
		assertEquals("20100512", ((gov.va.med.cds.template.generated.basedatatypes.PointInTime) read(type, "C1", "N")).getLiteral());
	}

	@Test
	public void pointInTimeWithPatternStoresItsTimestampAndWritesOnlyTheSelectedColumns() throws Exception {
		PointInTimeWithPatternUserType type = new PointInTimeWithPatternUserType();
		// Without parameters, the type has a string and a timestamp property.
		assertArrayEquals(new Object[] {StringType.INSTANCE, TimestampType.INSTANCE}, type.getPropertyTypes());
		gov.va.med.cds.template.generated.basedatatypes.PointInTimeWithPattern value = new gov.va.med.cds.template.generated.basedatatypes.PointInTimeWithPattern();
		value.setLiteral("20071231235959-0600");
		write("C1, T", type, value);
		assertEquals("2008-01-01 05:59:59", select("cast(T as varchar)"));
		assertEquals(value.getLiteral(), ((gov.va.med.cds.template.generated.basedatatypes.PointInTimeWithPattern) read(type, "C1", "T")).getLiteral());

		// timestampOnly binds only T and still stores the same UTC time. Setting all again brings
		// back both property types.
		type.setParameterValues(properties("setValues", "timestampOnly"));
		write("T", type, value);
		assertEquals("2008-01-01 05:59:59", select("cast(T as varchar)"));
		assertEquals(value.getClass(), type.returnedClass());
		type.setParameterValues(properties("setValues", "all"));
		assertArrayEquals(new Object[] {StringType.INSTANCE, TimestampType.INSTANCE}, type.getPropertyTypes());
	}

	/** Hibernate's dirty check of a property: a change from null to a value or back, none between nulls. */
	@Test
	public void dirtyCheckSeesAChangeFromOrToNullAndNoneBetweenNulls() throws Exception {
		// Both columns of a composite are marked checkable. The same array is passed to all three
		// types.
		boolean[] checkable = {true, true};
		Type[] types = {new CustomType(new Dom4jDateUserType()), new CustomType(new Dom4jLiteralWithUTCUserType()),
				new CompositeCustomType(new Dom4jPointInTimeUserType())};
		for (Type type : types) {
			assertTrue(type.isDirty(null, element("20100512"), checkable, null));
			assertTrue(type.isDirty(element("20100512"), null, checkable, null));
		}
		// Two nulls count as unchanged for the composite person-name type.
		assertFalse(new CompositeCustomType(new VistaPersonNameUserType()).isDirty(null, null, checkable, null));
	}

	@Test
	public void vistaPersonNameIsReadIntoItsParts() throws Exception {
		// The name is stored as plain text. The type reads family from before the comma and given,
		// middle and suffix from the words after it; the prefix stays null.
		write("C1", StringType.INSTANCE, "O'BRIEN-SMITH,MARY ANN JR");
		HL72PersonName name = (HL72PersonName) read(new VistaPersonNameUserType(), "C1");
		assertEquals("O'BRIEN-SMITH", name.getFamily());
		assertEquals("MARY", name.getGiven());
		assertEquals("ANN", name.getMiddle());
		assertEquals("JR", name.getSuffix());
		assertNull(name.getPrefix());

		// A null column reads back as a null name, not as an empty one.
		write("C1", StringType.INSTANCE, null);
		assertNull(read(new VistaPersonNameUserType(), "C1"));
	}

	@Test
	public void supplementalOxygenIsKeptInTwoColumnsOrInVistasText() throws Exception {
		Element oxygen = DocumentHelper.createElement("supplementalOxygen");
		oxygen.addElement("flowRate").setText("2");
		oxygen.addElement("concentration").setText("28");
		SupplementalOxygenUserType table = new SupplementalOxygenUserType();
		// Flow rate and concentration go to C1 and C2, and read back into identical XML.
		write("C1, C2", table, oxygen);
		assertEquals("28", select("C2"));
		assertEquals(oxygen.asXML(), ((Element) read(table, "C1", "C2")).asXML());

		VWSupplementalOxygenUserType view = new VWSupplementalOxygenUserType();
		// The view type writes one text column in the form "2 l/min 28%". Reading the upper-case
		// "0.5 L/MIN" with no percentage yields only a flowRate element.
		write("C1", view, oxygen);
		assertEquals("2 l/min 28%", select("C1"));
		write("C1", StringType.INSTANCE, "0.5 L/MIN");
		assertEquals("<supplementalOxygen><flowRate>0.5</flowRate></supplementalOxygen>",
				((Element) read(view, "C1")).asXML());
	}

	@Test
	public void vistaAndHdrTimesBecomeIsoLiteralsWithTheSiteOffset() {
		HashMap<String, String> offsets = new HashMap<String, String>();
		offsets.put("500", "-0500");
		// The offset map is set statically on VistaTimeZoneOffset, and it lives beyond this test.
		// Only 500 is mapped, so site 640 times get no offset.
		VistaTimeZoneOffset.setFacilityIdTimeZoneMap(offsets);
		VistaLabTestsUserType type = new VistaLabTestsUserType();
		assertEquals("20100512103000-0500", type.formatVistaTime("3100512.103", "500"));
		// A day field of 00 leaves only the year and month, so "3100500" becomes "201005".
		assertEquals("201005", type.formatVistaTime("3100500", "640"));
		// The HDR timestamp becomes the same digits without separators, and site 640 adds no
		// offset.
		assertEquals("20100512103000", type.formatHdrTime("2010-05-12 10:30:00.0", "640"));
	}

	/**
	 * The placeholders are cut from "?, ?, ?", each extra column adding three characters. So one
	 * column gives "?" and two give "?, ?", while four or more would throw
	 * StringIndexOutOfBoundsException.
	 */
	private void write(String columns, Object type, Object value) throws Exception {
		connection.createStatement().execute("delete from V");
		int count = columns.split(",").length;
		PreparedStatement insert = connection.prepareStatement("insert into V (" + columns + ") values ("
				+ "?, ?, ?".substring(0, 3 * count - 2) + ")");
		// Composite and plain user types both bind from index 1 with no session.
		if (type instanceof CompositeUserType) {
			((CompositeUserType) type).nullSafeSet(insert, value, 1, null);
		} else if (type instanceof UserType) {
			((UserType) type).nullSafeSet(insert, value, 1, null);
		} else {
			// Used with StringType.INSTANCE to store raw text that a user type then reads.
			insert.setString(1, (String) value);
		}
		insert.execute();
	}

	/**
	 * Reads the single row that write left. columns lists, in order, the columns the type reads
	 * from.
	 */
	private Object read(Object type, String... columns) throws Exception {
		ResultSet row = connection.createStatement().executeQuery("select * from V");
		row.next();
		return type instanceof CompositeUserType ? ((CompositeUserType) type).nullSafeGet(row, columns, null, null)
				: ((UserType) type).nullSafeGet(row, columns, null, null);
	}

	/**
	 * Evaluates an SQL expression over the row, for example a cast of T to varchar to see the
	 * stored UTC time.
	 */
	private String select(String expression) throws Exception {
		Statement statement = connection.createStatement();
		ResultSet row = statement.executeQuery("select " + expression + " from V");
		row.next();
		return row.getString(1);
	}

	private static Element element(String text) {
		Element element = DocumentHelper.createElement("literal");
		element.setText(text);
		return element;
	}

	private static Properties properties(String name, String value) {
		Properties properties = new Properties();
		properties.setProperty(name, value);
		return properties;
	}
}
