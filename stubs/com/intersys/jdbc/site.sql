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
