/*
 * Stand-in for the HDR's Oracle package census_master_record_mgt, which keeps the census master and
 * segment rows: its procedures census_master_records and census_segment_complete as H2 functions
 * over the census tables (sql/hdr/census.sql), created by sql/hdr/census_master_record_mgt.sql.
 * census_master_records finds or creates the master row of the vendor's week and the segment row,
 * and answers one row: the master and segment ids, SUCCESS or the census error code, and the ack
 * status of the master.
 */
package hdr;

import gov.va.med.cds.persistence.CensusSurveyConstant;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;

public class CensusMasterRecordMgt {

	private static final String INPROGRESS = "INPROGRESS";

	public static ResultSet censusMasterRecords(Connection connection, Date reportStartDate, String vendorName,
			String vendorFacility, String segmentDatetime, Integer censusExpectedCount, Integer currentSegment,
			String senderAddress, Date reportEndDt, String requestId, String sendingApplication, String stationNo,
			String sendingFacility, String receivingApplication, String receivingFacility) throws SQLException {
		// H2 first asks for the columns only
		if ("jdbc:columnlist:connection".equals(connection.getMetaData().getURL())) {
			return answer(connection, null, null, null, null);
		}
		LocalDate start = reportStartDate.toLocalDate();
		if (start.getDayOfWeek() != DayOfWeek.SUNDAY || !start.plusDays(6).equals(reportEndDt.toLocalDate())) {
			return answer(connection, null, null, "WRITE_REQUEST_CENSUS_INVALID_START_DATE", null);
		}
		Object[] master = row(connection, "SELECT CENSUS_MASTER_ID, EXPECTED_SEGMENTS, CENSUS_STATUS, ACK_STATUS FROM CENSUS_MASTER"
				+ " WHERE REPORT_START_DATE = ? AND VENDOR_FACILITY = ? AND STATION_NO = ?", reportStartDate, vendorFacility, stationNo);
		Long masterId = master == null ? null : (Long) master[0];
		String ackStatus = master == null ? INPROGRESS : (String) master[3];
		if (currentSegment > (master == null ? censusExpectedCount : (Integer) master[1])) {
			return answer(connection, masterId, null, "WRITE_REQUEST_CENSUS_TOO_MANY_SEGMENTS", ackStatus);
		}
		if (!INPROGRESS.equals(ackStatus)) {
			return answer(connection, masterId, null, "WRITE_REQUEST_CENSUS_ALREADY_SUBMITTED", ackStatus);
		}
		if (master == null) {
			masterId = nextValue(connection, "CENSUS_MASTER_SEQ");
			update(connection, "INSERT INTO CENSUS_MASTER (CENSUS_MASTER_ID, REPORT_START_DATE, REPORT_END_DATE, VENDOR_NAME,"
					+ " VENDOR_FACILITY, STATION_NO, SENDER_ADDRESS, SENDING_APPLICATION, SENDING_FACILITY, RECEIVING_APPLICATION,"
					+ " RECEIVING_FACILITY, EXPECTED_SEGMENTS, CENSUS_STATUS, ACK_STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					masterId, reportStartDate, reportEndDt, vendorName, vendorFacility, stationNo, senderAddress,
					sendingApplication, sendingFacility, receivingApplication, receivingFacility, censusExpectedCount,
					CensusSurveyConstant.INGEST_PENDING, ackStatus);
		} else if (CensusSurveyConstant.INGEST_COMPLETE.equals(master[2])) {
			return answer(connection, masterId, null, "WRITE_REQUEST_CENSUS_STATUS_ALREADY_COMPLETE", ackStatus);
		} else {
			Object[] segment = row(connection, "SELECT CENSUS_SEGMENT_ID, REQUEST_ID FROM CENSUS_SEGMENT WHERE CENSUS_MASTER_ID = ?"
					+ " AND SEGMENT_NUMBER = ?", masterId, currentSegment);
			if (segment != null) {
				// the same request sent again is passed over; another request with the segment is a duplicate
				return answer(connection, masterId, (Long) segment[0], requestId != null && requestId.equals(segment[1])
						? "WRITE_REQUEST_DUPLICATE_SEGMENT" : "WRITE_REQUEST_CENSUS_SEGMENT_DUPLICATE", ackStatus);
			}
		}
		Long segmentId = nextValue(connection, "CENSUS_SEGMENT_SEQ");
		update(connection, "INSERT INTO CENSUS_SEGMENT (CENSUS_SEGMENT_ID, CENSUS_MASTER_ID, SEGMENT_NUMBER, SEGMENT_DATETIME,"
				+ " REQUEST_ID, CENSUS_STATUS) VALUES (?, ?, ?, ?, ?, ?)", segmentId, masterId, currentSegment, segmentDatetime,
				requestId, CensusSurveyConstant.INGEST_PENDING);
		return answer(connection, masterId, segmentId, "SUCCESS", ackStatus);
	}

	/**
	 * Marks the segment complete, and its master once all the expected segments are.
	 *
	 * @return the number of segment rows marked
	 */
	public static int censusSegmentComplete(Connection connection, Long censusMasterID, Long censusSegmentID)
			throws SQLException {
		int marked = update(connection, "UPDATE CENSUS_SEGMENT SET CENSUS_STATUS = ? WHERE CENSUS_SEGMENT_ID = ?"
				+ " AND CENSUS_MASTER_ID = ?", CensusSurveyConstant.INGEST_COMPLETE, censusSegmentID, censusMasterID);
		update(connection, "UPDATE CENSUS_MASTER SET CENSUS_STATUS = ? WHERE CENSUS_MASTER_ID = ? AND EXPECTED_SEGMENTS <="
				+ " (SELECT COUNT(*) FROM CENSUS_SEGMENT WHERE CENSUS_MASTER_ID = ? AND CENSUS_STATUS = ?)",
				CensusSurveyConstant.INGEST_COMPLETE, censusMasterID, censusMasterID, CensusSurveyConstant.INGEST_COMPLETE);
		return marked;
	}

	private static ResultSet answer(Connection connection, Long masterId, Long segmentId, String errorMessage,
			String ackStatus) throws SQLException {
		return prepare(connection, "SELECT CAST(? AS BIGINT) CENSUS_MASTER_ID, CAST(? AS BIGINT) CENSUS_SEGMENT_ID,"
				+ " CAST(? AS VARCHAR(64)) ERROR_MESSAGE, CAST(? AS VARCHAR(32)) ACK_STATUS", masterId, segmentId,
				errorMessage, ackStatus).executeQuery();
	}

	private static Object[] row(Connection connection, String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(connection, sql, values); ResultSet result = statement.executeQuery()) {
			if (!result.next()) {
				return null;
			}
			Object[] row = new Object[result.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = result.getObject(i + 1);
			}
			return row;
		}
	}

	private static Long nextValue(Connection connection, String sequence) throws SQLException {
		return ((Number) row(connection, "SELECT NEXT VALUE FOR " + sequence)[0]).longValue();
	}

	private static int update(Connection connection, String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(connection, sql, values)) {
			return statement.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}
}
