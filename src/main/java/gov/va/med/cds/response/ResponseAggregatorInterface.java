package gov.va.med.cds.response;

import java.util.List;

import org.dom4j.Document;

/**
 * A ResponseAggregator aggregates the responses for the same domain service 
 * (same templateId value) for different clinicalDataSources. Used to combine 
 * responses to the same request for a patient, processed at different clinical 
 * data sources so that the information appears as if it were supplied by one 
 * clinical data souce.
 */
public interface ResponseAggregatorInterface {

	/**
	 * Implementations here reject a null or empty list and detach nodes from the given documents,
	 * so those documents are changed by the call.
	 */
	Document aggregateResponses(List<Document> readResponseDocuments) throws ResponseAggregatorException;
}
