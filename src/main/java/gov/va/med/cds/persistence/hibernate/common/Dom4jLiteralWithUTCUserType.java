/*
 * Maps a dom4j Element holding a date string to two columns: the text as written, and a timestamp
 * parsed from that text with the configured dateFormat and stored as UTC wall time. Hibernate
 * hands in mapping parameters through setParameterValues, which must run before nullSafeGet,
 * nullSafeSet or fromXMLString, because all three read params. Writes fill both columns from the
 * element text. Reads use only the first (string) column, so the timestamp column serves queries
 * and is never read back. Copies, cache forms and merges all work on cloned elements or on their
 * text.
 */
package gov.va.med.cds.persistence.hibernate.common;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.usertype.EnhancedUserType;
import org.hibernate.usertype.ParameterizedType;

/**
 * A UserType that stores the text of a dom4j node in one column, and the
 * UTC version of that value in another column.
 * This facilitates querying on the contents of the node value.
 * 
 *
 */
public class Dom4jLiteralWithUTCUserType implements EnhancedUserType, ParameterizedType{

  /**
   * Mapping parameters: dateFormat is the SimpleDateFormat pattern used to parse the text, and
   * nodeName names the elements this type creates (default literal); null until setParameterValues
   * runs.
   */
  private Properties params = null;
  
  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    return deepCopy(cached);
  }

  /**
   * Returns a clone for an Element and null for anything else, so later edits to the live element
   * don't show in the copy Hibernate keeps.
   */
  public Object deepCopy(Object value) throws HibernateException {
    Object ret = null;
    if(value != null && value instanceof org.dom4j.Element){
      ret = ((org.dom4j.Element)value).clone();
    }
    return ret;
  }

  public Serializable disassemble(Object value) throws HibernateException {
    return (Serializable)deepCopy(value);
  }

  public boolean equals(Object x, Object y) throws HibernateException {
    // Two nulls are equal and a null never equals a value, so a change from null to a value or back
    // is reported as a difference.
    if (x == null || y == null) return x == y;
    else if (x instanceof Node && y instanceof Node) {
      if (x == y) return true;
      String literalX = ((Element)x).getText();
      String literalY = ((Element)y).getText();
      if (literalX == null || literalY == null) return false;
      return literalX.equals(literalY);
    }
    else return false;
  }

  public int hashCode(Object x) throws HibernateException {
    if (x == null || !(x instanceof org.dom4j.Element)) return 0;
    org.dom4j.Element literal = (org.dom4j.Element)x;
    // Null or empty text hashes to 0; other text hashes as the text that equals compares.
    if (literal.getText() == null || "".equals(literal.getText())) return 0;
    return literal.getText().hashCode();
  }

  /**
   * Builds a detached element named by nodeName from the first column's string, or returns null
   * when that column is SQL NULL; wasNull reports on the getString just made, so it must follow
   * it.
   */
  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor sessionImplementor, Object owner)
      throws HibernateException, SQLException {
    String timestamp = rs.getString(names[0]);
    String nodeName = this.params.getProperty("nodeName", "literal");
    Element element = DocumentHelper.createElement(nodeName);
    if(!rs.wasNull()){
      element.addText(timestamp);
      return element.detach();
    }
    return null;
  }

  /**
   * Binds two parameters starting at index: the text at index and its parsed time at index+1; a
   * null value binds both as NULL and a non-Element throws.
   */
  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor sessionImplementor)
      throws HibernateException, SQLException {
    if(value == null){
      st.setNull(index++, StandardBasicTypes.STRING.sqlType());
      st.setNull(index, StandardBasicTypes.TIMESTAMP.sqlType());
    }else if(value instanceof org.dom4j.Element){
      Element literal = (Element) value;
      String dateFormatString = this.params.getProperty("dateFormat");
      try{
        // The text is bound before parsing, so a parse failure throws with only the string
        // parameter set.
        st.setString(index++, literal.getText());
        DateFormat dateFormat = new SimpleDateFormat(dateFormatString);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over into the next year.
        dateFormat.setLenient(false);
        Long time = dateFormat.parse(literal.getText()).getTime();
        // The pattern parses in the JVM default zone unless it carries its own zone, and the UTC
        // calendar writes the resulting instant as UTC wall time; text 10:00 parsed in a zone five
        // hours behind UTC is stored as 15:00.
        st.setTimestamp(index, new Timestamp(time),Calendar.getInstance(TimeZone.getTimeZone("UTC")));
      }catch (ParseException e) {
        throw new HibernateException(String.format("Error parsing date literal at date element '%s' using date format '%s'",
            literal.getName(),dateFormatString),e);
      }
    }else{
      throw new HibernateException(String.format("The value parameter must be of type %s. The actual type was %s",
          Element.class.getName(),value.getClass().getName()));
    }
  }

  public Class<Element> returnedClass() {
    return Element.class;
  }

  /**
   * Column order must match nullSafeSet: string first, timestamp second.
   */
  public int[] sqlTypes() {
    return new int[]{StandardBasicTypes.STRING.sqlType(),StandardBasicTypes.TIMESTAMP.sqlType()};
  }

  public boolean isMutable() {
    return true;
  }

  /**
   * Copies the text into target in place only when original, target and owner are all Elements;
   * otherwise target comes back unchanged.
   */
  public Object replace(Object original, Object target, Object owner) throws HibernateException {
    if(original instanceof org.dom4j.Element 
        && target instanceof org.dom4j.Element 
        && owner instanceof org.dom4j.Element){
      org.dom4j.Element originalElement = (org.dom4j.Element)original;
      org.dom4j.Element targetElement = (org.dom4j.Element)target;
      targetElement.setText(originalElement.getText());
    }
    return target;
  }

  public String objectToSQLString(Object value) {
    if(value instanceof Node) {
      Node nodeVal = (Node)value;
      return nodeVal.getText();
    } else {
      return value.toString();
    }

  }

  public String toXMLString(Object value) {
    return this.objectToSQLString(value);
  }

  /**
   * Wraps a string in a new element named by nodeName, the reverse of toXMLString for element
   * values.
   */
  public Object fromXMLString(String xmlValue) {
    String nodeName = this.params.getProperty("nodeName", "literal");
    Element literalElement = DocumentHelper.createElement(nodeName);
    literalElement.setText(xmlValue);
    return literalElement;
  }

  public void setParameterValues(Properties parameters) {
    this.params = parameters;
    
  }
}
