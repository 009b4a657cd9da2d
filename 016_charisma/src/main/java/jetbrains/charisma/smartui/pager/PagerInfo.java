package jetbrains.charisma.smartui.pager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.charisma.smartui.dto.IssuesDTO;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * The pages of a list: the current first row, the total size, the page size and the page
 * buttons shown (at most maxButtons around the current page). Pages are addressed by their first
 * row; buttons by their 0-based page index, shown as index + 1.
 * <p>
 * A pager of the issue list also keeps the loaded issues (IssuesDTO): update() runs the update
 * closure, which loads them and calls init.
 */
public class PagerInfo {
  /**
   * The page sizes a user can choose.
   */
  public static final Iterable<Integer> PAGE_SIZES = Collections.unmodifiableList(Arrays.asList(10, 25, 50, 100));

  private int currentFirstRow;
  private int totalSize;
  private int pageSize = 1;
  private int maxButtons;
  private boolean exactTotalSize = true;
  private _FunctionTypes._return_P1_E0<IssuesDTO, PagerInfo> update;
  private IssuesDTO issuesDTO;

  public PagerInfo() {
  }

  public PagerInfo(int currentFirstRow, int totalSize, int pageSize, int maxButtons) {
    init(currentFirstRow, totalSize, pageSize, maxButtons);
  }

  public void init(int currentFirstRow, int totalSize, int pageSize, int maxButtons) {
    this.pageSize = Math.max(1, pageSize);
    this.totalSize = Math.max(0, totalSize);
    this.maxButtons = Math.max(1, maxButtons);
    // the first row is moved to the start of its page
    this.currentFirstRow = Math.max(0, currentFirstRow) / this.pageSize * this.pageSize;
  }

  public void setUpdate(_FunctionTypes._return_P1_E0<IssuesDTO, PagerInfo> update) {
    this.update = update;
  }

  /**
   * Loads the issues again through the update closure.
   */
  public void update() {
    if (update != null) {
      issuesDTO = update.invoke(this);
    }
  }

  public IssuesDTO getIssuesDTO() {
    return issuesDTO;
  }

  public boolean isExactTotalSize() {
    return exactTotalSize;
  }

  public void setExactTotalSize(boolean exactTotalSize) {
    this.exactTotalSize = exactTotalSize;
  }

  public int getCurrentFirstRow() {
    return currentFirstRow;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getTotalSize() {
    return totalSize;
  }

  public int getPagesCount() {
    return (totalSize + pageSize - 1) / pageSize;
  }

  public int getCurrentPage() {
    return currentFirstRow / pageSize;
  }

  public boolean hasPrevPage() {
    return getCurrentPage() > 0;
  }

  public boolean hasNextPage() {
    return getCurrentPage() < getPagesCount() - 1;
  }

  public int getPrevPageFirstRow() {
    return Math.max(0, currentFirstRow - pageSize);
  }

  public int getNextPageFirstRow() {
    return hasNextPage() ? currentFirstRow + pageSize : currentFirstRow;
  }

  public int getLastPageFirstRow() {
    return Math.max(0, getPagesCount() - 1) * pageSize;
  }

  private int firstButton() {
    int pages = getPagesCount();
    int first = getCurrentPage() - maxButtons / 2;
    first = Math.min(first, pages - maxButtons);
    return Math.max(0, first);
  }

  private int lastButton() {
    return Math.min(getPagesCount(), firstButton() + maxButtons) - 1;
  }

  /**
   * The indexes of the pages that get a button.
   */
  public List<Integer> getPageButtonsIndexes() {
    List<Integer> result = new ArrayList<Integer>();
    for (int i = firstButton(); i <= lastButton(); i++) {
      result.add(i);
    }
    return result;
  }

  public boolean hasInvisibleLeadingPageButtons() {
    return firstButton() > 0;
  }

  public boolean hasInvisibleTrailingPageButtons() {
    return lastButton() < getPagesCount() - 1;
  }

  public boolean isCurrentPageButton(int index) {
    return index == getCurrentPage();
  }

  public int getPageButtonFirstRow(int index) {
    return index * pageSize;
  }

  /**
   * The label of the button: the 1-based page number.
   */
  public String getPageButtonPage(int index) {
    return String.valueOf(index + 1);
  }
}
