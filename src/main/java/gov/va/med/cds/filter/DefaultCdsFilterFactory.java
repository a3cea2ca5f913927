/*
 * Creates CdsFilter instances, handing each one the EntryFilterFactory set through
 * setEntryFilterFactory.
 */
package gov.va.med.cds.filter;

import org.dom4j.Document;

public class DefaultCdsFilterFactory implements CdsFilterFactoryInterface
{

	/**
	 * Shared by every filter this factory creates; it stays null until setEntryFilterFactory is
	 * called and is passed on as is.
	 */
	private EntryFilterFactory entryFilterFactory;

	public DefaultCdsFilterFactory()
	{

	}
	
	@Override
	public CdsFilterInterface create (Document filterDocument, String templateId, String requestId)
	{
		// Passes a null filter ID; CdsFilter reads the ID from the document's filterId element
		// instead.
		return this.create(null,filterDocument,templateId,requestId);
	}

	/* (non-Javadoc)
	 * @see gov.va.med.cds.filter.CdsFilterFactoryInterface#create(java.lang.String, org.dom4j.Document, java.lang.String, java.lang.String)
	 */
	@Override
	public CdsFilterInterface create(String filterId,
			Document filterDocument,
			String templateId, 
			String requestId)
	{
		return new CdsFilter(filterId,filterDocument,templateId,requestId,this.entryFilterFactory);
	}
	
	/**
	 * @param entryFilterFactory the entryFilterFactory to set
	 */
	public void setEntryFilterFactory(EntryFilterFactory entryFilterFactory)
	{
		this.entryFilterFactory = entryFilterFactory;
	}

}
