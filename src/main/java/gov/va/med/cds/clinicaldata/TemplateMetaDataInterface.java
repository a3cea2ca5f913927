package gov.va.med.cds.clinicaldata;

import java.util.Set;

/**
 * Metadata of one deployed template together with its schema jar: the id and name, the operation
 * it is for, the VHIM versions and domain entry points it covers.
 */
public interface TemplateMetaDataInterface {

	public String getTemplateId();

	public void setTemplateId(String templateId);

	public String getTemplateName();

	public void setTemplateName(String templateName);

	public String getTemplateDescription();

	public void setTemplateDescription(String templateDescription);

	/**
	 * @return the bytes of the schema jar: template/&lt;name&gt;.xsd plus the schemas it imports,
	 *         each named by its namespace
	 */
	public byte[] getTemplateJar();

	public void setTemplateJar(byte[] templateJar);

	/**
	 * @return the directory below the template search path that the jar is saved in
	 */
	public String getWriteCdsVdm();

	public Operation getOperation();

	public void setOperation(Operation operation);

	/**
	 * In TemplateMetaData, the version names sorted and without duplicates.
	 */
	public String[] getVhimVersions();

	/**
	 * Replaces the versions; in TemplateMetaData, null leaves none.
	 */
	public void setVhimVersions(String[] vhimVersions);

	/**
	 * In TemplateMetaData a new set on each call, in declaration order; changing it does not
	 * change the template.
	 */
	public Set<DomainEntryPoint> getDomainEntryPoints();

	/**
	 * Replaces the entry points; null leaves none.
	 */
	public void setDomainEntryPoints(Set<DomainEntryPoint> domainEntryPoints);

	/**
	 * @return the stored form of the VHIM versions
	 */
	public Set<VhimVersionWrapper> getVhimVersionWrappers();

	/**
	 * @return the stored form of the domain entry points
	 */
	public Set<DomainEntryPointWrapper> getDomainEntryPointWrappers();
}
