-- Stand-in tables of a VistA site (see CacheDataSource).
-- VISTA_RPC: what the site's RPCs answer, one row per answer row, for an RPC name and a patient
-- (the site's patient identity, e.g. its DFN). RETURN_ERROR holds "error: ..." or "warning: ..."
-- texts or stays null; STREAM is the answer's text.
create table if not exists VISTA_RPC (ID identity primary key, RPC_NAME varchar(100) not null,
    PATIENT_ID varchar(50) not null, RETURN_ERROR varchar(1000), STREAM varchar(1000000), SITE_ID varchar(20));
-- VISTA_WRITE_RPC: the site's write RPCs. A call of RPC_NAME stores the values it is sent as a new
-- VISTA_RPC row of STORED_RPC_NAME for its patient, so that a read of that RPC returns them.
create table if not exists VISTA_WRITE_RPC (RPC_NAME varchar(100) primary key, STORED_RPC_NAME varchar(100) not null);
merge into VISTA_WRITE_RPC key (RPC_NAME) values ('CDS_GENERIC_WRITE', 'CDS GENERIC DATA');
-- The lab rows and lookups the lab read maps (hibernate/vista/LabTestPromise.hbm.xml).
-- LAB_TEST_PROMISE: one row per specimen taken from a patient. RESULTS holds its tests as
-- "value^test field number^test name", comma separated; LAB_GLOBAL the site's global nodes of the
-- specimen, one a line, e.g. ^LR(1,"CH",6899487.8899,2)="5.2^H^1!83!84!2345^102^!3.5!5.0!2.0!8.0!!!mg/dL";
-- OBSERVATION_DATE a FileMan date such as 3240512.103; VERIFIER a NEW_PERSON id; SPECIMEN the
-- LAB_TEST_SPECIMEN specimen; ACCESSION the lab's accession; ORDERING_PROVIDER a name as LAST,FIRST.
create table if not exists LAB_TEST_PROMISE (ID identity primary key, PATIENT_ID varchar(50) not null,
    SITE_ID varchar(20), ORDERING_PROVIDER varchar(100), RESULTS varchar(10000), LAB_GLOBAL varchar(100000),
    OBSERVATION_DATE varchar(20), VERIFIER varchar(20), SPECIMEN varchar(20), ACCESSION varchar(50));
-- LAB_TEST: the site's lab tests by field number, with the INSTITUTION that performs them.
create table if not exists LAB_TEST (FIELD_NUMBER decimal(20, 4) primary key, INSTITUTION_ID decimal(20));
-- LAB_TEST_SPECIMEN: the units and reference range of a test on a specimen; a test without a row for
-- the specimen is left out of the read.
create table if not exists LAB_TEST_SPECIMEN (FIELD_NUMBER decimal(20, 4), SPECIMEN decimal(20), UNITS varchar(30),
    REFERENCE_LOW varchar(20), REFERENCE_HIGH varchar(20), primary key (FIELD_NUMBER, SPECIMEN));
-- INSTITUTION: the performing organizations, by id (also the last field of a global node).
create table if not exists INSTITUTION (ID decimal(20) primary key, STATION_NUMBER varchar(20), NAME varchar(100));
-- LOINC: the LOINC codes by id (the code without its check digit, as a global node holds it), with
-- their names and the workload codes of the tests they code.
create table if not exists LOINC (ID decimal(20) primary key, CODE varchar(20), NAME varchar(200), WORKLOAD_CODE varchar(100));
-- NEW_PERSON: the verifiers by id.
create table if not exists NEW_PERSON (ID decimal(20) primary key, NAME varchar(100));
