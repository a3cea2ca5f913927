/*
 * Stand-in for Oracle's built-in SQL function SYS_EXTRACT_UTC, which the paged criteria reads of
 * the HDR use in their date restrictions: the H2 function of that name (stubs/sql/hdr/sys-extract-utc.sql)
 * turns a timestamp of this machine's zone into the same instant as a UTC timestamp, the form the
 * HDR stores.
 */
package gov.va.med.cds.persistence.h2;

import java.sql.Timestamp;
import java.time.ZoneOffset;

public final class SysExtractUtcFunction {

	private SysExtractUtcFunction() {
	}

	/**
	 * The zone used is this JVM's default zone, whereas Oracle uses the session time zone for a
	 * timestamp that carries no zone.
	 */
	public static Timestamp sysExtractUtc(Timestamp timestamp) {
		return timestamp == null ? null : Timestamp.valueOf(timestamp.toInstant().atOffset(ZoneOffset.UTC).toLocalDateTime());
	}
}
