/*
 * Holds one timestamp string, which Dom4jPointInTimeUserType binds like element text.
 */
package gov.va.med.cds.persistence.hibernate.common;

public class PointInTime {
  public String timestamp;

  public String getTimestamp() {
    return timestamp;
  }
  
  public void setTimestamp(String theTimestamp) {
    this.timestamp = theTimestamp;
  }
}
