/*
 * Maps a dom4j Element holding a time string, or a PointInTime when binding, to up to two columns:
 * the text itself and a double computed from it by the inherited isoTime2Double. The inherited
 * setValues field picks which columns nullSafeSet writes: null or SV_ALL writes both,
 * SV_LITERAL_ONLY only the string and SV_NUMERIC_ONLY only the number, and getPropertyTypes
 * narrows to match. Reads use only the first column and build an element named literal from it.
 * Copies and cache forms are element clones.
 */
package gov.va.med.cds.persistence.hibernate.common;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class Dom4jPointInTimeUserType extends AbstractPointInTimeUserType{
  public Dom4jPointInTimeUserType() {
    super();
  }

  public Object assemble(Serializable cached, SessionImplementor sessionImplementor, Object owner) throws HibernateException {
    return deepCopy(cached);
  }

  public Object deepCopy(Object value) throws HibernateException {
    Object ret = null;
    if(value != null && value instanceof org.dom4j.Element){
      ret = ((org.dom4j.Element)value).clone();
    }
    return ret;
  }

  public Serializable disassemble(Object value, SessionImplementor sessionImplementor) throws HibernateException {
    return (Serializable)deepCopy(value);
  }

  /**
   * Index 0 is literal and index 1 numeric; getPropertyValue uses the same order.
   */
  public String[] getPropertyNames() {
    return new String[]{"literal","numeric"};
  }

  /**
   * A single-column setting returns just that column's type; null, SV_ALL or any other value
   * returns both.
   */
  public Type[] getPropertyTypes() {
    if(setValues != null && !setValues.equals(SV_ALL)){
      if(this.isSetLiteral()){
        return new Type[]{StandardBasicTypes.STRING};
      }
      if(this.isSetNumeric()){
        return new Type[]{StandardBasicTypes.DOUBLE};
      }
    }
    return new Type[]{StandardBasicTypes.STRING, StandardBasicTypes.DOUBLE};
  }

  /**
   * Any index other than 1 gives the raw text, and a value that isn't an Element gives null.
   */
  public Object getPropertyValue(Object value, int property) throws HibernateException {
    // Property index 1 is the numeric value of the element text.
    if (value instanceof Element) return (property == 1) ? isoTime2Double(((Element)value).getText()) : ((Element)value).getText();
    else return null;
  }

  public boolean equals(Object x, Object y) throws HibernateException {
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
    if (literal.getText() == null || "".equals(literal.getText())) return 0;
    return literal.getText().hashCode();
  }

  /**
   * The element is made inside a throwaway document and detached so it comes back without a
   * parent; SQL NULL in the string column gives null.
   */
  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor sessionImplementor, Object owner)
      throws HibernateException, SQLException {
    String timestamp = rs.getString(names[0]);
    Document document = DocumentHelper.createDocument();
    Element literal = document.addElement("literal");
    if(!rs.wasNull()){
      literal.addText(timestamp);
      return literal.detach();
    }
    return null;
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor sessionImplementor)
      throws HibernateException, SQLException {
    // index moves forward only after the string column is bound, so with SV_NUMERIC_ONLY the
    // number takes the first slot at index.
    if(value == null){
      if(this.isSetLiteral()) {
        st.setNull(index, StandardBasicTypes.STRING.sqlType());
        ++index;
      }
      if(this.isSetNumeric()) {
        st.setNull(index, StandardBasicTypes.DOUBLE.sqlType());
      }
    }else if(value instanceof org.dom4j.Element){
      Element literal = (Element) value;
      if(this.isSetLiteral()) {
        st.setString(index, literal.getText());
        ++index;
      }
      if(this.isSetNumeric()) {
        Double timestamp = this.isoTime2Double(literal.getText());
        // A null or 0.0 result from isoTime2Double is stored as SQL NULL instead of zero.
        if(timestamp != null && timestamp.doubleValue() != 0.0) {
          st.setDouble(index, timestamp.doubleValue());
        } else {
          st.setNull(index, StandardBasicTypes.DOUBLE.sqlType());
        }
      }
    }else if(value instanceof PointInTime){
      // A PointInTime is bound the same way as an element, using its timestamp string as the text.
      PointInTime pointInTime = (PointInTime)value;
      if(isSetLiteral()) {
        st.setString(index, pointInTime.getTimestamp());
        ++index;
      }
      if(this.isSetNumeric()) {
        Double timestamp = this.isoTime2Double(pointInTime.getTimestamp());
        if(timestamp != null && timestamp.doubleValue() != 0.0) {
          st.setDouble(index, timestamp.doubleValue());
        } else {
          st.setNull(index, StandardBasicTypes.DOUBLE.sqlType());
        }
      }
    }else{
      throw new HibernateException("The value parameter must of type " + Element.class.getName() +
          " or of type "+PointInTime.class.getName()+". The actual type was " + value.getClass().getName());
    }
  }

  public Class<Element> returnedClass() {
    return Element.class;
  }

  /**
   * Lists both columns whatever setValues holds; only getPropertyTypes and nullSafeSet narrow to
   * one.
   */
  public int[] sqlTypes() {
    return new int[]{StandardBasicTypes.STRING.sqlType(),StandardBasicTypes.DOUBLE.sqlType()};
  }
  
  /**
   * An unset setValues counts as all, so both columns are written by default.
   */
  private boolean isSetLiteral() {
    return this.setValues == null || this.setValues.equals(SV_ALL) || this.setValues.equals(SV_LITERAL_ONLY);
  }
  
  private boolean isSetNumeric() {
    return this.setValues == null || this.setValues.equals(SV_ALL) || this.setValues.equals(SV_NUMERIC_ONLY);
  }
}
