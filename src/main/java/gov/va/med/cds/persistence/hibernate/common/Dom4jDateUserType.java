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
 * A user type which will persist a literal date string (representing a point in time) without any sort of timezone information.
 * This class will parse incoming date stings and convert to UTC when setting, and will convet UTC dates to literal date strings
 * when retrieving from the db.
 * 
 *
 */
public class Dom4jDateUserType implements EnhancedUserType, ParameterizedType{

  /**
   * Holds the mapping parameters "dateFormat" and "nodeName"; it stays null until
   * setParameterValues runs, so every read or write before that fails.
   */
  private Properties params = null;
  
  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    return deepCopy(cached);
  }

  public Object deepCopy(Object value) throws HibernateException {
    Object ret = null;
    // Anything that is not a dom4j Element, including null, copies as null, so cached values of
    // other types are lost.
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
      // The casts assume that any Node passed in is an Element; a non-Element Node here throws
      // ClassCastException.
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
 

  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor sessionImplementor, Object owner)
      throws HibernateException, SQLException {
    // wasNull must be read after getTimestamp on the same column, which is why the read comes
    // first. The column holds UTC wall time, as nullSafeSet writes it.
    Timestamp timestamp = rs.getTimestamp(names[0], Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    String nodeName = this.params.getProperty("nodeName", "literal");
    
    Element element = DocumentHelper.createElement(nodeName);
    if(!rs.wasNull()){
      String dateFormatString = this.params.getProperty("dateFormat");
      // The stored instant is formatted with the pattern in the default time zone; a missing
      // "dateFormat" parameter makes this constructor throw.
      DateFormat dateFormat = new SimpleDateFormat(dateFormatString);
      element.addText(dateFormat.format(timestamp));
      // The element is detached so the caller gets a node with no parent.
      return element.detach();
    }
    return null;
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor sessionImplementor)
      throws HibernateException, SQLException {
    if(value == null){
      st.setNull(index, StandardBasicTypes.TIMESTAMP.sqlType());
    }else if(value instanceof org.dom4j.Element){
      Element literal = (Element) value;
      String dateValue = literal.getText();
      String dateFormatString = this.params.getProperty("dateFormat");

      try{
        //If the date format has a timezone offset, modify it so that it will be processed correctly
        if(dateFormatString.endsWith("ZZ")){
          dateValue = cleanupTimezoneOffset(dateValue);
        }
        
        DateFormat dateFormat = new SimpleDateFormat(dateFormatString);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        dateFormat.setLenient(false);
        
        Long time = dateFormat.parse(dateValue).getTime();
        // The UTC calendar makes the driver write the instant as UTC wall-clock time.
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
  
  /*
   * Convert timezone offset colon (i.e. -06:45 to -0645) so that it can be parsed by a SimpleDateFormat
   * 
   * Date format must be of form (+/-)NN:NN
   */
  private String cleanupTimezoneOffset(String dateString){
    // The last colon must sit three characters from the end, as in "...-06:45"; otherwise the
    // string is rejected.
    int idxTzColon = dateString.lastIndexOf(':');
    if(idxTzColon != dateString.length() -3){
      throw new IllegalArgumentException(String.format("Invalid date string. Date string must end in (+/-)NN:NN"));
    }else{
      // Example: "2010-01-01T10:00:00-06:45" becomes "2010-01-01T10:00:00-0645".
      dateString = dateString.substring(0,idxTzColon) + dateString.substring(idxTzColon + 1);
    }
    return dateString;
  }
  
  public Class<Element> returnedClass() {
    return Element.class;
  }

  public int[] sqlTypes() {
    return new int[]{StandardBasicTypes.TIMESTAMP.sqlType()};
  }

  public boolean isMutable() {
    return true;
  }

  /**
   * Text is copied into the target only when the original, the target and the owner are all
   * Elements; otherwise the target is returned unchanged.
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
      // A null value that is not a Node throws NullPointerException here.
      return value.toString();
    }

  }

  public String toXMLString(Object value) {
    return this.objectToSQLString(value);
  }

  public Object fromXMLString(String xmlValue) {
    // With no "nodeName" parameter, the element is named "literal".
    String nodeName = this.params.getProperty("nodeName", "literal");
    Element literalElement = DocumentHelper.createElement(nodeName);
    literalElement.setText(xmlValue);
    return literalElement;
  }

  public void setParameterValues(Properties parameters) {
    this.params = parameters;
  }
  
  public static void main(String[] args) {
  }
  
  
}
