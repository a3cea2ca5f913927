-- Stand-in for the HDR's Oracle package census_master_record_mgt: its two procedures as H2
-- functions (hdr.CensusMasterRecordMgt) over the census tables of census.sql.
CREATE SCHEMA IF NOT EXISTS CENSUS_MASTER_RECORD_MGT;
CREATE ALIAS IF NOT EXISTS CENSUS_MASTER_RECORD_MGT.CENSUS_MASTER_RECORDS FOR 'hdr.CensusMasterRecordMgt.censusMasterRecords';
CREATE ALIAS IF NOT EXISTS CENSUS_MASTER_RECORD_MGT.CENSUS_SEGMENT_COMPLETE FOR 'hdr.CensusMasterRecordMgt.censusSegmentComplete';
