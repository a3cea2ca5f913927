/*
 * Keeps a template's VHIM versions and domain entry points only as sets of wrappers. The plain
 * getters build sorted, duplicate-free copies from those sets, and the plain setters replace the
 * sets with fresh wrappers. The wrapper accessors and the plain accessors therefore read and write
 * the same data, and the plain forms hold no state of their own. A change made through a returned
 * plain array or set does not reach the wrappers. Every other property is a simple field, and
 * status starts as ACTIVE.
 */
package gov.va.med.cds.clinicaldata;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A deployed template, stored by Hibernate (entity TemplateMetaData). The VHIM versions and the
 * domain entry points are kept as their stored wrappers; the plain forms are read from and written
 * to those.
 */
public class TemplateMetaData implements TemplateMetaDataInterface {

	private String templateId;

	private String templateName;

	private String templateDescription;

	private byte[] templateJar;

	private String writeCdsVdm;

	private Operation operation;

	/**
	 * ACTIVE for the templates that are loaded into the cache, as a new template is.
	 */
	private String status = "ACTIVE";

	/**
	 * setVhimVersions assigns a new set here rather than clearing this one. A set obtained earlier
	 * from getVhimVersionWrappers therefore stops reflecting the template after that call.
	 */
	private Set<VhimVersionWrapper> vhimVersionWrappers = new HashSet<VhimVersionWrapper>();

	/**
	 * Handled like the version wrappers: setDomainEntryPoints swaps in a new set, so references
	 * obtained before the call no longer match the template.
	 */
	private Set<DomainEntryPointWrapper> domainEntryPointWrappers = new HashSet<DomainEntryPointWrapper>();

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateDescription() {
		return templateDescription;
	}

	public void setTemplateDescription(String templateDescription) {
		this.templateDescription = templateDescription;
	}

	public byte[] getTemplateJar() {
		return templateJar;
	}

	public void setTemplateJar(byte[] templateJar) {
		this.templateJar = templateJar;
	}

	public String getWriteCdsVdm() {
		return writeCdsVdm;
	}

	public void setWriteCdsVdm(String writeCdsVdm) {
		this.writeCdsVdm = writeCdsVdm;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Set<VhimVersionWrapper> getVhimVersionWrappers() {
		return vhimVersionWrappers;
	}

	public void setVhimVersionWrappers(Set<VhimVersionWrapper> vhimVersionWrappers) {
		this.vhimVersionWrappers = vhimVersionWrappers;
	}

	public Set<DomainEntryPointWrapper> getDomainEntryPointWrappers() {
		return domainEntryPointWrappers;
	}

	public void setDomainEntryPointWrappers(Set<DomainEntryPointWrapper> domainEntryPointWrappers) {
		this.domainEntryPointWrappers = domainEntryPointWrappers;
	}

	public String[] getVhimVersions() {
		// A TreeSet sorts the names in natural String order and drops repeats, so wrappers for "b"
		// and "a" come back as ["a", "b"].
		Set<String> vhimVersions = new TreeSet<String>();
		for (VhimVersionWrapper wrapper : vhimVersionWrappers) {
			vhimVersions.add(wrapper.getVhimVersion());
		}
		return vhimVersions.toArray(new String[vhimVersions.size()]);
	}

	/**
	 * Null sets none.
	 */
	public void setVhimVersions(String[] vhimVersions) {
		// A fresh set is built rather than the old one cleared, so the old set is left as it was
		// for any caller that still holds it.
		vhimVersionWrappers = new HashSet<VhimVersionWrapper>();
		if (vhimVersions != null) {
			for (String vhimVersion : vhimVersions) {
				vhimVersionWrappers.add(new VhimVersionWrapper(vhimVersion));
			}
		}
	}

	/**
	 * @return the entry points in their declaration order
	 */
	public Set<DomainEntryPoint> getDomainEntryPoints() {
		// A TreeSet of enum constants orders them by ordinal, which is what makes the result
		// follow declaration order. Wrappers holding the same constant collapse to a single entry.
		Set<DomainEntryPoint> domainEntryPoints = new TreeSet<DomainEntryPoint>();
		for (DomainEntryPointWrapper wrapper : domainEntryPointWrappers) {
			domainEntryPoints.add(wrapper.getDomainEntryPoint());
		}
		return domainEntryPoints;
	}

	/**
	 * Null sets none.
	 */
	public void setDomainEntryPoints(Set<DomainEntryPoint> domainEntryPoints) {
		domainEntryPointWrappers = new HashSet<DomainEntryPointWrapper>();
		if (domainEntryPoints != null) {
			for (DomainEntryPoint domainEntryPoint : domainEntryPoints) {
				// The new wrappers carry no id. Because wrappers are equal by constant alone, each
				// one still equals a stored wrapper of the same entry point.
				domainEntryPointWrappers.add(new DomainEntryPointWrapper(domainEntryPoint));
			}
		}
	}
}
