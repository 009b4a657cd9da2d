/*
 * Holds an issue's place in a paged result list: its index, its previous and next neighbours, and
 * the list size. It builds a URL back to the result page holding the issue and URLs to the
 * neighbour issues. Fields are set only through private setters called from the constructors, so a
 * value does not change after it is built.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;

import webr.framework.controller.BaseApplication;

public class PageData {
  /**
   * CALCULATING and NO_PAGER carry identical field values, so callers can tell them apart only by
   * reference comparison.
   */
  public static final PageData CALCULATING = new PageData(null, null, null, 0);
  public static final PageData NO_PAGER = new PageData(null, null, null, 0);

  private Integer myIndexOfIssue;

  private PageData.Sibling myPrev;

  private PageData.Sibling myNext;

  private int mySize;

  public PageData(Integer indexOf, PageData.Sibling prev, PageData.Sibling next, int size) {
    setIndexOfIssue(indexOf);
    setPrev(prev);
    setNext(next);
    setSize(size);
  }

  /**
   * A null index passes a null page number to SpecialFolders.getUrl. A resultsPerPage of zero
   * throws ArithmeticException when the index is set. The issueid fragment is appended only for a
   * non-empty issueId.
   */
  public String getBackUrl(Entity folder, String query, String issueId, int resultsPerPage) {
    Integer issuePageNumber = null;
    if (getIndexOfIssue() != null) {
      // Integer division rounds down to a multiple of resultsPerPage. For example, index 24 with
      // 10 per page gives 24 / 10 * 10 = 20.
      issuePageNumber = getIndexOfIssue() / resultsPerPage * resultsPerPage;
    }

    return SpecialFolders.getUrl(folder, query, issuePageNumber) + (issueId == null || issueId.length() == 0 ? "" : "#issueid=" + issueId);
  }

  public Integer getIndexOfIssue() {
    return myIndexOfIssue;
  }

  private void setIndexOfIssue(Integer value) {
    myIndexOfIssue = value;
  }

  public PageData.Sibling getPrev() {
    return myPrev;
  }

  private void setPrev(PageData.Sibling value) {
    myPrev = value;
  }

  public PageData.Sibling getNext() {
    return myNext;
  }

  private void setNext(PageData.Sibling value) {
    myNext = value;
  }

  public int getSize() {
    return mySize;
  }

  private void setSize(int value) {
    mySize = value;
  }

  public static class Sibling {

    private String myIssueId;

    private int myIndex;

    public Sibling(String issueId, int index) {
      setIssueId(issueId);
      setIndex(index);
    }

    public String getIssueId() {
      return myIssueId;
    }

    private void setIssueId(String value) {
      myIssueId = value;
    }

    public String getUrl() {
      // Opens a builder context so the context path can be read, and closes it in the finally
      // block even if building the URL throws.
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      try {
        return BaseApplication.getFullContextPath() + "/issue/" + getIssueId();
      } finally {
        BuilderThreadContext.close();
      }
    }

    public int getIndex() {
      return myIndex;
    }

    private void setIndex(int value) {
      myIndex = value;
    }
  }
}
