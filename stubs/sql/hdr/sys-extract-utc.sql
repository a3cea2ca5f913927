-- Stand-in for Oracle's SYS_EXTRACT_UTC (see SysExtractUtcFunction).
CREATE ALIAS IF NOT EXISTS SYS_EXTRACT_UTC FOR 'gov.va.med.cds.persistence.h2.SysExtractUtcFunction.sysExtractUtc';
