/*
 * Merges the results element of each query work into one clinical document built from the filter's
 * template and request ids. Each result child goes under the clinical root, or, when its
 * association has a parent key, under the existing parent element whose key matches. A collapsible
 * association merges the child into a same-named element already there. Work order matters,
 * because a keyed child can only attach to parents that earlier work items added. The removal
 * XPaths then prune the finished tree.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class HibernateDomModelAssembler implements ModelAssemblerInterface {
  protected ClinicalDataResponseInterface clinicalDataResponse;
  /**
   * XPaths evaluated against the clinical root, and every match is detached; this must be set
   * before assembleModel runs.
   */
  protected List<String> removes;
  /**
   * Optional; when null the empty-element pass is skipped.
   */
  protected List<String> emptyElementList;

  /**
   * Assemble all of the results of the query work into a single
   * document.
   */
  @Override
  public Document assembleModel(EntryFilterInterface entryFilter,
      List<QueryWorkInterface> queryWork) {
    Document clinicalDataDocument = clinicalDataResponse
        .buildEmptyClinicalDocumentWithPatient(entryFilter.getTemplateId(),
            entryFilter.getRequestId());
    Element clinicalRootElement = clinicalDataResponse
        .getClinicalRoot(clinicalDataDocument);

    for (QueryWorkInterface work : queryWork) {
      QueryAssociationInterface queryAssociation = work
          .getQueryAssociation();
      String parentKey = queryAssociation.getParentKey();
      Element results = (Element) work.getResults();

      if (results != null && results.hasContent()) {
        for (Element childElement : (List<Element>) results.elements()) {
          // Reads the text of the child's parent-key sub-element; a missing sub-element gives
          // null, and the child then goes to the root.
          String parentKeyValue = parentKey == null ? null : childElement
              .elementText(parentKey);
          String xpath = null;
          if (parentKeyValue != null) {
            // E.g. root path "/r", parent "p", key "id" and value "7" give "/r/p[id='7']"; only
            // the first match is used.
            xpath = String.format("%s/%s[%s='%s']", clinicalRootElement
                .getUniquePath(), queryAssociation.getAssociationParent(),
                queryAssociation.getKey(), parentKeyValue);
          } else {
            xpath = clinicalRootElement.getUniquePath();
          }

          List<Node> nodeList = clinicalRootElement.selectNodes(xpath);
          Node node = null;
          if (null != nodeList && !nodeList.isEmpty())
            node = (nodeList).get(0);

          if (node != null && node instanceof Element) {
            Element parent = (Element) node;
            // For a collapsible association, the child's elements move into an existing same-named
            // element under the parent, so no sibling is added.
            if (queryAssociation.isCollapsable()) {
              Element collapseToElement = parent.element(childElement
                  .getName());
              if (collapseToElement != null) {
                // collapse all children into another element
                for (Node n : (List<Node>) childElement.elements()) {
                  collapseToElement.add(n.detach());
                }
                childElement = collapseToElement;
              } else {
                parent.add(childElement.detach());
              }
            } else {
              parent.add((Element) childElement.detach());
            }
          } else {
            // A child whose parent cannot be found aborts the whole assembly.
            throw new ModelAssemblerException(
                ErrorCodeEnum.MODEL_ASSEMBLER_EXCEPTION_NOT_ALL_RESULTS_ASSEMBLED,
                entryFilter.getDomainEntryPoint(), work
                .getQueryAssociation()
                .getAssociationParent());
          }
        }
      }
    }

    // remove any elements that are found
    removeElements(clinicalRootElement);
    if (emptyElementList != null) {
      //removes any empty elements found
      removeEmptyElements(clinicalRootElement);
    }

    return clinicalDataDocument;
  }

  /**
   * Remove any elements that are not to be included in the message
   *
   * @param parent The Element that the elements to be removed come from
   */
  protected void removeElements(Element parent) {
    // Each XPath runs against the current tree, so later paths no longer see elements that earlier
    // paths removed.
    for (String xpath : removes) {
      List<Element> elements = parent.selectNodes(xpath);
      if (elements != null && elements.size() > 0) {
        for (Element element : elements) {
          element.detach();
        }
      }
    }
  }

  /**
   * Remove the grandparent of any matched element that has no text content
   * @param parent The Element that the empty elements are searched from
   */
  protected void removeEmptyElements(Element parent) {
    // For a match with no text, its grandparent is detached, e.g. an empty value inside a wrapper
    // inside a record removes the whole record.
    for(String xpath : emptyElementList) {
      List<Element> elements = parent.selectNodes(xpath);
      if (elements != null && elements.size() >0) {
        for (Element element : elements) {
          if (element.getText() == null || element.getText().equals("")) {
          element.getParent().getParent().detach();
          }
        }
      }
    }
  }

  public void setClinicalDataResponse(
      ClinicalDataResponseInterface clinicalDataResponse) {
    this.clinicalDataResponse = clinicalDataResponse;
  }

  public void setRemoves(List<String> removes) {
    this.removes = removes;
  }

  public void setEmptyElementList(List<String> emptyElementList) { this.emptyElementList = emptyElementList;}
}
