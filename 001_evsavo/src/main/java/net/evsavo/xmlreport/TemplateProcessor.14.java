package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.ProcessContext;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.tracking.Tracker;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.ElementStateStack;
import net.evsavo.xmlreport.xsnv.TableExpansion;
import net.evsavo.xmlreport.xsnv.TagRegistry;
import net.evsavo.xmlreport.xsnv.TagState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

public class TemplateProcessor implements ProcessContext {
  /** Logger for this class. */
  private static final ClassLogger LOG = ClassLogger.getLogger(TemplateProcessor.class);

  private final ReportProperties properties;
  private boolean deleteRowPending;
  private boolean finished = false;
  private int count = 0;
  private int firstIndex = -1;
  private int lastIndex = -1;
  private ErrorHandler errorHandler = new ErrorHandler();
  private BaseTag pendingTag;
  private int pendingDepth;
  private int depth;
  private int mergeCount;
  private Tracker tracker;
  private boolean active;
  private DocBody savedBody;
  public int expansionCount = 0;
  private Map<String, DataSourceProvider> dataSourceProviders;
  private ProcessReport.PhoneHomeStats phoneHomeStats;
  private Locale locale;
  private Document document;
  private DocHeader header;
  private DocBody body;
  public int levelMarker = 0;
  UdtUpdate[] udtUpdates;
  public RemoveMode removeMode;
  private BaseTag currentTag;
  public ElementSection currentSection;
  private DocumentPosition currentPosition = position;
  public List<ImportInfo> importInfos;
  public List<List<ImportInfo>> importInfos2 = new ArrayList<>();
  public ElementStateStack runStack = new ElementStateStack();
  private SwitchTag currentSwitch = null;

  private static class TableBounds
  {
    private int startIndex = -1;
    private int endIndex = -1;

    public TableBounds( DocBody body )
    {
      final ElementTable table = body.getCurrentTable();
      if ( table != null )
      {
        final int level = table.getNestingLevel();
        startIndex = body.getTableStartIndex( level );
        endIndex = body.getTableEndIndex( level );
      }
    }

    public int getStartIndex()
    {
      return startIndex;
    }

    public int getEndIndex()
    {
      return endIndex;
    }
  }

  private static class ParaCharPair {
    ElementPara para = null;
    ElementChar character = null;
  }

  /** Identify various ways of handling removing stuff. */
  public enum RemoveMode
  {
    REMOVE_NADA,
    REMOVE_NO,
    REMOVE_YES,
  }

  /** Did a link succeed or fail. */
  public enum LinkState
  {
    LINK_NONE,
    LINK_GOOD,
    LINK_EMPTY,
  }

  private boolean isRowDeletionScope(final BaseTag tag)
  {
    // Row deletion applies when an end-for-each that deletes rows is inside a table and some
    // non-legacy for-each is on the tag stack; otherwise a pending delete set by an if tag
    // decides.
    if ( !EndForEachTag.isEndForEachTag( tag.getXmlType() ) )
    {
      return false;
    }
    final EndForEachTag endForEachTag = (EndForEachTag) tag;
    if ( endForEachTag.isDeleteRow() && body.isInTable() )
    {
      for ( final DocumentPosition.TagEntry tagPosition : getPosition().getTagStack() )
      {
        final BaseTag tagInScope = tagPosition.getTag();
        if ( ForEachTag.isForEachTag( tagInScope.getXmlType() ) )
        {
          ForEachTag forEachTagInScope = (ForEachTag) tagInScope;
          if ( !forEachTagInScope.isLegacy() )
          {
            return true;
          }
        }
      }
    }
    return deleteRowPending;
  }

  private void pushStartTag(final BaseTag startTag)
  {
    // Only an if tag that deletes rows inside a table marks a row deletion as pending.
    if ((startTag instanceof IfTag) && ((IfTag) startTag).isDeleteRow() && body.isInTable()) {
      deleteRowPending = true;
    }
  }

  private BaseTag skipToEndTag(BaseTag elem, DocIterator li, boolean removed)
          throws DataSourceException, TagException,
          OutputLimitationException, TemplateParseException, IOException, InvalidImportException, TableForEachExpansionHandlerException {
    // The block ends at the first end tag with the same level as the tag that started it; end tags
    // of nested blocks at other levels are passed over.
    int levelIf = elem.getLevel();
    ElementPara endPara = runStack.peek().getEndPara();
    ElementChar endChar = runStack.peek().getEndChar();
    // capture all the skipped text.
    DocBody skipDoc = body.createSubBody();
    // When the starting tag is not itself a switch, the enclosing switch is taken from the parent
    // state on the run stack, so a non-switch tag here needs a parent state that holds a SwitchTag
    // or the cast fails.
    SwitchTag switchTag = elem instanceof SwitchTag ? (SwitchTag) elem : (SwitchTag) runStack.peek().getParentState().getTag();
    try {
      while (li.hasNext()) {
        Element tst = li.nextElement();
        BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
        if ( tst instanceof IElementWithTag )
        {
          xmlTag = ((IElementWithTag) tst).getTag();
        }

        if (xmlTag == null) {
          switch (tst.getType()) {
            case 3:
              endChar = (ElementChar) tst;
              break;
            case 6:
              endPara = (ElementPara) tst;
              break;
            default:
              break;
          }

          if ( tst instanceof ElementCell ) {
            // Cells are copied along with their parent row and table so the captured content keeps
            // a valid table structure.
            skipDoc.add( copyCellWithParent(li, tst, true) );
            continue;
          } 
          
          // When the block is removed, paragraph ends at the top level of the captured content are
          // dropped, so the removed block leaves no empty paragraph behind.
          if ( tst instanceof ElementParaEnd && removed && skipDoc.getStackSize() == 1 )
          {
            continue;
          }

          skipDoc.add(tst.duplicate(1, 0));
          continue;
        }

        switch (xmlTag.getXmlType()) {
          case 22: {
            if (xmlTag.getLevel() != levelIf)
              continue;

            // restore the enclosing switch from its tag state.
            TagState tagState = runStack.find( 21, levelIf );
            if (tagState != null) {
              currentSwitch = (SwitchTag) tagState.getTag();
            }
            
            finishSkippedSection( skipDoc, li, endPara, endChar, removed );

            return xmlTag;
          }
          case 23: {
            if (xmlTag.getLevel() != levelIf)
              continue;

            finishSkippedSection( skipDoc, li, endPara, endChar, removed );

            return xmlTag;
          }
          default:
            continue;
        }
      }
    } finally {
      skipDoc.dispose();
    }

    // Reaching the end of the template without a matching end tag breaks the invariant that every
    // block is closed.
    AssertException._assert( false );
    return null;
  }

  /**
   * Writes the content captured while skipping a block into the output body and closes off the open
   * paragraph, row and table structure around it.
   * @param skipDoc the skipped content
   * @param li the template iterator
   * @param endPara the last paragraph seen
   * @param endChar the last character run seen
   * @param removed true if the skipped block is removed
   */
  void finishSkippedSection( DocBody skipDoc, final DocIterator li,
                             ElementPara endPara, ElementChar endChar, boolean removed )
          throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {

    assert( skipDoc != null );

    // The captured content must be closed before its table depth is read, because every later step
    // compares depths with it.
    skipDoc.close();
    // Whether the output was inside a table is read before its depth is changed, so the
    // row-property copy below sees the depth from before the skip.
    boolean destInTable = body.getTableDepth() > 0;
    // bring the output to the table depth of the skipped content.
    fixMergedRowDepth( body, skipDoc, li );

    // nothing more to do at the end of the template.
    if ( !li.hasNext() ) {
      return;
    }

    Element endElem = body.getEndElement();
    Element nextElem = li.peekElement();
    if (endElem == null) {
      if (nextElem instanceof ElementPsuedoEnd) {
        body.setSkipNext(true);
      }
      return;
    }
    boolean setSkipNext = false;

    if (nextElem instanceof ElementPsuedoEnd) {
      // A pseudo end only marks the end of the current frame, so the element that really follows
      // is read from the enclosing frame, two frames from the top of the stack.
      nextElem = li.getFrame(li.getFrameCount() - 2).peekNext();
      setSkipNext = true;
    }
    AssertException._assert(endElem.getType() != 16);

    if (nextElem == null)
      return;

    if (endElem.getType() == 15) {
      ElementTable endTable = (ElementTable) endElem;
      for (int rowIndex = 0; rowIndex < endTable.getRowCount(); ++rowIndex) {
        final ElementRow endTableRow = endTable.getRow(rowIndex);
        for (int cellIndex = 0; cellIndex < endTableRow.getCellCount(); ++cellIndex) {
          final ElementCell endTableCell = endTableRow.getCell(cellIndex);
          // Rows left from this one to the end of the table, including this one; with 5 rows and
          // the cell in row 3 (index 2), 3 rows remain, so a merge of 4 is cut to 3.
          int numVertMerged = endTable.getRowCount() - rowIndex;
          // limit vertical merges to the rows that remain in the table.
          if ( endTableCell.isVerticallyMerged() && endTableCell.getVerticalMergeCount() >= numVertMerged ) {

            // A merge that spans one row or fewer is no merge, so it is cleared instead of being
            // set to 1.
            if (numVertMerged <= 1)
              endTableCell.clearVerticalMerge();
            else {
              endTableCell.setVerticalMergeCount( numVertMerged );
            }
          }
        }
      }

      // When a table is followed by something other than a table, section or paragraph, a
      // paragraph and character run are opened so the following content does not land straight
      // after the table.
      if (nextElem.getType() != 15 && nextElem.getType() != 19 && nextElem.getType() != 6) {
        processElement(li, endPara.copy(3, 0), false);
        processElement(li, endChar.copy(3, 0), false);
      }
    }

    // An empty cell left open two levels down is popped and reset when the block is kept, so the
    // content continues in that cell and not in a new run.
    if (!removed && endElem.getType() == 3 && body.hasCell(body.getStackSize() - 2) && body.getCell(body.getStackSize() - 2).isEmpty(true)) {
      body.pop();
      body.getCurrentContainer().reset();
      endElem = body.getCurrentContainer();
      AssertException._assert(endElem.getType() == 2);
    }

    if (endElem.getType() == 2) {
      ElementCell endCell = (ElementCell) endElem;

      assert( skipDoc.getTableDepth() > 0 );
      int skipTableIndex = skipDoc.getTableIndex( skipDoc.getTableDepth() );
      boolean skipDocHasRows = skipDoc.getTable(skipTableIndex).hasRows();
      // While the header is unlocked the whole cell is copied from the template, or from the
      // captured content when the template iterator no longer holds that table.
      if (!header.isLocked() && skipDocHasRows) {
        final boolean li_hasThisTable = li.getFrameCount() > skipTableIndex && li.getTable(skipTableIndex) != null;
        final ElementCell cellSrc = li_hasThisTable ? li.getCell(skipTableIndex) : skipDoc.getCell(skipTableIndex);
        endCell.copyFrom( cellSrc, false, true );
      } else if ( skipDocHasRows ) {
        // take the cell properties from the skipped cell, keeping the current width.
        ElementCell cellSrc = skipDoc.getCell(skipTableIndex);
        if ( !endCell.getProperties().equals( cellSrc.getProperties() ) )
        {
          // The width is saved before the copy and written back after it, so the copied properties
          // never change the width of the output cell.
          int width = endCell.getProperties().getWidth().getValue();
          char widthUnits = endCell.getProperties().getWidth().getUnits();
          int widthTwips = endCell.getProperties().getWidthTwips();
          endCell.getProperties().copyFrom( cellSrc.getProperties() );
          endCell.getProperties().setWidth( Character.valueOf( widthUnits ), Integer.valueOf( width ) );
          endCell.getProperties().setWidthTwips( widthTwips );
          endCell.copyAttributesFrom( cellSrc );
        }
      }

      final ElementTable destBodyTable = body.getCurrentTable();
      final ElementRow destBodyRow = destBodyTable.getLastRow();
      // only bring over the row props if this is the only cell of the row.
      if ( destInTable && destBodyRow.getCellCount() == 1 && skipDocHasRows )
      {
        destBodyRow.copyPropertiesFrom( skipDoc.getRow(skipTableIndex), false, false );

        if ( destBodyTable.getRowCount() == 1 )
        {
          destBodyTable.copyPropertiesFrom( skipDoc.getTable( skipTableIndex ), false );
        }
      }

      if (nextElem == null || nextElem.getType() != 6) {
        processElement(li, endPara.copy(1, 0), false);
        processElement(li, endChar.copy(1, 0), false);
        endElem = body.getEndElement();
      }

      // The merged output cell is registered so later rows of the same template cell can be merged
      // with it.
      if ( endCell.isVerticallyMerged() ) {
        recordVerticalMergeCell( endCell, li );
      }
    }

    if (endElem instanceof ElementChar) {
      if (!endElem.equals(endChar))
        processElement(li, endChar.copy(3, 0), false);
    } else if (endElem.getType() == 6 || endElem.getType() == 15) {
    } else if (runStack.peek().getEndChar().equals(endChar)) {
    } else if (body.getOpenElement() instanceof ElementPara) {
      processElement(li, endChar.copy(3, 0), false);
    }

    if ( setSkipNext && body.getOpenElement() == null )
    {
      body.setSkipNext( true );
    }

    // If the template is still inside a paragraph, the output paragraph is reopened, or a new one
    // opened, so the text after the block continues in the same paragraph.
    if ( li.getContainer() instanceof ElementPara && !(nextElem instanceof ElementParaEnd) && body.getOpenElement() == null) {
      if ( body.getEndElement() instanceof ElementPara )
      {
        body.reopen( body.getEndElement() );
        body.setSkipNext( false );
      }
      else if ( !(body.getEndElement() instanceof ElementTable) && !li.isNested() && !(nextElem instanceof ElementPara) )
      {
        int propsMode = 3;
        int bodyMode = 0;
        body.add(endPara.copy(propsMode, bodyMode));
        body.add(endChar.copy(propsMode, bodyMode));

        body.setSkipNext(false);
      }
    }
  }

  /**
   * Records a vertically merged output cell in the merge state of the template table it came from.
   * @param cell the vertically merged output cell
   * @param li the template iterator
   */
  private void recordVerticalMergeCell( ElementCell cell, DocIterator li )
  {
    assert( cell.isVerticallyMerged() ) : cell;
    int tableDepth = li.getTableDepth();
    assert( tableDepth > 0 ) : tableDepth;
    int tableIndex = li.getTableIndex( tableDepth );
    int rowInd = li.getRowIndex( tableIndex );
    int cellInd = li.getCellIndex( tableIndex );
    ElementTable table = li.getTable( tableIndex );
    assert( table != null ) : tableIndex;
    ElementRow row = table.getRow( rowInd );
    assert( row != null ) : rowInd;
    ElementCell srcCell = row.getCell( cellInd );
    assert( srcCell != null ) : cellInd;
    int refId = srcCell.getReferenceId();
    final CellMergeTracker vmInfo = stateAt( li, tableIndex );
    // The template cell must already be registered in the merge state of its table; this replaces
    // the entry with the output cell.
    assert( vmInfo.tableCells.containsKey( refId ) );
    vmInfo.tableCells.put( refId, cell );
  }

  /**
   * Brings the table depth of start to that of match, re-opening the tables, rows and cells of the
   * template where the skipped content ended inside a nested row.
   * @param start the output body
   * @param match the skipped content
   * @param li the template iterator
   */
  private void fixMergedRowDepth( DocBody start, DocBody match, DocIterator li )
  {
    // Depth is first trimmed down, then raised by re-opening the template's last row when it
    // matches the captured row, and finally padded with fresh copies of the template's table, row
    // and cell.
    trimToDepth( start, match.getTableDepth() );
    while ( start.getTableDepth() < match.getTableDepth() )
    {
      Element elem = start.getEndElement();
      if ( elem == null )
      {
        DebugSupport.trap();
        break;
      }

      if ( elem instanceof ElementChar ) {
        ListBody body_ = start.getListBody( start.getStackSize() - 2 );
        // An empty paragraph that follows a table is removed, so the table itself becomes the end
        // element and its row can be reopened.
        if ( body_.size() < 2 ) break;
        if ( !( body_.getTail() instanceof ElementPara) ) {
          DebugSupport.trap();
          break;
        }
        elem = (Element) body_.get( body_.size() - 2 );
        if ( !(elem instanceof ElementTable) ) break;
        if ( !( (ElementPara) body_.getTail() ).isEmpty() ) {
          DebugSupport.check( start.isInTable() );
          break;
        }
        start.pop();
        start.removeLastElement();
      }

      if ( elem.getType() != 15 ) break;
      ElementTable table = (ElementTable) elem;

      if ( !table.hasRows() ) break;
      ElementRow row = table.getLastRow();

      int depth = match.getTableDepth();
      int index = match.getTableIndex( depth );
      if ( !match.getTable( index ).hasRows() ) break;
      // The last output row is reopened only when it is the same row the captured content ended
      // in; otherwise the loop stops and padding adds new structure instead.
      if ( !match.getRow( index ).equals( row ) ) break;

      {
        start.add( table );
        int tableDepth = li.getTableDepth();
        int targetTableIndex = li.getTableIndex( tableDepth );
        ElementRow startRow = li.getRow( targetTableIndex );
        start.add( startRow.copy( 3, 0 ) );
        ElementCell cell = startRow.getCell( 0 );
        ElementCell newCell = copyCellWithParent( li, cell, true );
        start.add( newCell );
      }

      DebugSupport.check( start.getEndElement().getType() == 15 );
    }

    padAdjusteeToDepth( start, match, li );
  }

  /**
   * Opens the template's tables, rows and cells in adjustee until it reaches the table depth of desired.
   * @param adjustee the body to deepen
   * @param desired the body whose table depth is wanted
   * @param li Current template token.
   */
  private void padAdjusteeToDepth( DocBody adjustee, DocBody desired, DocIterator li )
  {
    while ( adjustee.getTableDepth() < desired.getTableDepth() )
    {
      if ( adjustee.getOpenElement() != null ) {
        adjustee.pop();
      }

      // A cell whose only content is an empty paragraph is emptied before a nested table is added,
      // so no blank line is left above the table.
      Element mostRecentElem = body.getCurrentList().getMostRecent();
      if ( mostRecentElem != null && mostRecentElem instanceof ElementPara )
      {
        ElementPara para = (ElementPara) mostRecentElem;
        if ( para.getParent() instanceof ElementCell && ((ElementCell) para.getParent()).getContent().size() == 1 ) {
          ElementCell cell = (ElementCell) para.getParent();
          if ( cell.getContent().getHead() instanceof ElementPara && para.isEmpty() ) {
            cell.getContent().clear(); // remove the cell's only, empty paragraph.
          }
        }
      }

      // copy the start of the template's table, row and cell.
      int depth = li.getTableIndex(adjustee.getTableDepth() + 1);
      adjustee.add((Element) li.getTable(depth).copy(3, 0));
      adjustee.add(li.getRow(depth).copy(3, 0));

      ElementCell cell = li.getCell(depth);
      adjustee.add(copyCellWithParent(li, cell, true));

      // finish with the last paragraph of the cell and its last character run.
      ListIterator liCell = cell.getContent().listIterator( cell.getContent().size() );
      boolean addedPara = false;
      // Only the last paragraph of the template cell and its last character run are added; the
      // assertion requires that paragraph to hold a character run.
      while ( liCell.hasPrevious() && !addedPara ) {
        Element elem = (Element) liCell.previous();
        switch ( elem.getType() ) {
          case 6:
            adjustee.add( elem.duplicate( 3, 0 ) );
            ListIterator liBody = ((ElementPara) elem).getContent().listIterator( ((ElementPara) elem).getContent().size() );
            boolean foundChar = false;
            while ( liBody.hasPrevious() ) {
              Element elemBody = (Element) liBody.previous();
              if ( elemBody instanceof ElementChar ) {
                adjustee.add( elemBody.duplicate( 3, 0 ) );
                foundChar = true;
                break;
              }
            }
            AssertException._assert( foundChar );
            addedPara = true;
            break;
          default:
            break;
        }
      }
    }
  }

  private static void trimToDepth( DocBody adjustee, int desiredDepth )
  {
    // An open paragraph or run is closed first so the pops below close tables, rows and cells.
    if ( adjustee.getTableDepth() > desiredDepth && adjustee.getOpenElement() != null )
    {
      adjustee.pop();
    }

    while ( adjustee.getTableDepth() > desiredDepth )
    {
      ElementTable table = adjustee.getInnerTable();
      if ( table == null ) {
        DebugSupport.trap();
        return;
      }

      ElementRow row = table.getLastRow();
      // A trailing empty cell is dropped, and a row left with no cells is dropped as well.
      if ( row.getLastCell().isEmpty( true ) )
      {
        row.removeCells( row.getCellCount() - 1, 1 );
      }
      if ( row.getCellCount() == 0 )
      {
        table.removeRows( table.getRowCount() - 1, 1 );
      }
      else
      {
        // record the width and number of columns left after the row's cells.
        if ( table.getRowCount() > 1 )
        {
          int ind;
          int cellWidth = 0;
          for ( ind = 0; ind < row.getCellCount(); ++ind ) cellWidth += row.getCell( ind ).getProperties().getWidthTwips();
          // Width after is the table width less the widths of the remaining cells, never below
          // zero; with a table of 9000 twips and cells of 6000, it is 3000.
          int twipsAfter = table.getProperties().getWidthTwips() - cellWidth;
          row.getProperties().setWidthAfter( Math.max( twipsAfter, 0 ) );

          int numCells = 0;
          // Columns are counted until the cell widths are used up; what is left over gives the
          // number of cells after; with columns 3000, 3000 and 3000 and cells totalling 6000, 2
          // columns are used and 1 is after.
          for ( ind = 0; ind < table.getColumnCount() && cellWidth > 0; ++ind )
          {
            cellWidth -= table.getColumn( ind ).getWidth();
            numCells += 1;
          }
          row.getProperties().setCellsAfter( table.getColumnCount() - numCells );
        }
      }

      adjustee.pop();

      if ( table.getRowCount() == 0 ) {
        ListBody body = adjustee.getCurrentList();
        // A table left with no rows is removed from the output, and the element before it is
        // reopened only at the target depth.
        if ( body.getTail().getType() == 15 && ((ElementTable) body.getTail()).getRowCount() == 0 ) {
          body.removeTail();

          if ( body.size() > 0 ) {
            // the empty table is removed even when the depth does not match.
            if ( adjustee.getTableDepth() == desiredDepth ) {
              adjustee.reopen( body.getTail() );
              adjustee.setSkipNext(false);
            }
          }
        }
      }
    }
  }

  private static final String[] WORD_EXTENSIONS = new String[] { "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml" };
  private static final String[] IMAGE_EXTENSIONS = new String[] { "bmp", "dib", "gif", "jpeg", "jpg", "png", "tif", "tiff" };

  private static boolean isWordDocExtension(String ext) {
    if (ext == null || ext.length() == 0)
      return false;
    for (String extDoc : WORD_EXTENSIONS)
      if (ext.compareToIgnoreCase(extDoc) == 0)
        return true;
    return false;
  }

  private static boolean isImageExtension(String ext) {
    if (ext == null || ext.length() == 0)
      return false;
    for (String extDoc : IMAGE_EXTENSIONS)
      if (ext.compareToIgnoreCase(extDoc) == 0)
        return true;
    return false;
  }

  /**
   * Import a template.
   * @param template Current template being processed.
   * @param filename Filename of the file.
   * @param data The stream that is the file as input.
   * @param stripMode "mode" attribute of the import element.
   * @param sectionWhere Section specified by the "where" attribute of the import element
   * @param encoding The encoding of the file.
   * @param useChildStyles "useChildStyles" attribute of the import element
   * @param useParentFormat "useParentFormat" attribute of the import element
   * @param fromTag Is this an import tag vs strip tag
   * @param inline "inline" attribute of the import element
   * @param templateImportUtils Utilities for the import tag.
   */
  private DocIterator importTemplate( DocIterator template, String filename, InputStream data, ImportTag.StripMode stripMode,
                              String sectionWhere, String encoding, boolean useChildStyles,
                              boolean useParentFormat, boolean fromTag,
                              boolean inline, TagRegistry templateImportUtils, String maintainParentHeaders )
    throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException
  {
    ++phoneHomeStats.numTemplateImports;
    return new DocumentImporter( this ).importTemplate( template, data, encoding, 
                                                        stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag, inline,
                                                        templateImportUtils, maintainParentHeaders);
    
  }

  /**
   * Replace the section being processed with the new section and process the new section's contents.
   * @param sectionToReplaceItWith
   * @param sectionIter
   * @return true if the section being processed was found
   */
  private boolean replaceSectionInBody(ElementSection sectionToReplaceItWith, DocIterator sectionIter) {
    ListBody lb = document.getSectionList();
    Element mostRecent = lb.getMostRecent();
    boolean replaced = false;

    for (int i = lb.size() - 1; i >= 0; i--) {
      Element currentEl = (Element) lb.get(i);
      List<Element> addBackElements = new ArrayList<Element>();
      // The elements after the replaced section are detached and added back after the new section
      // has been processed, so the new content goes in at the position of the old section.
      if (currentSection == currentEl) {
        // take out the elements after the section to add them back afterwards.
        for (int j = i + 1; j < lb.size(); j++) {
          addBackElements.add(lb.detach( j ));
        }
        lb.detach( i );
        
        //restart processing at replaced section
        processSectionContents(sectionIter, sectionToReplaceItWith);
        lb.addAll( addBackElements );
        lb.setMostRecent( mostRecent );
        replaced = true;
        if (currentSection == currentEl) {
          currentSection = sectionToReplaceItWith;
        }
        
        break;
      }
    }
    return replaced;
  }

  private void processSectionContents(DocIterator sectionIter, ElementSection sectionToReplaceItWith) {
    // The output is popped back to its top level before processing starts in the replacement
    // section.
    while ( body.getStackSize() > 1 )
    {
      body.pop();
    }

    final Element terminatingElem = sectionIter.peekElement();

    try {
      sectionIter.reset( sectionToReplaceItWith );

      while ( sectionIter.hasNext() ) {
        Element elem = sectionIter.nextElement();
        if ( errorHandler.isVerifyOn() ) {
          errorHandler.verify( elem );
        }
        sectionIter = elem.accept( this, sectionIter, 0 );

        // if we have reached the end, quit.
        if ( sectionIter.peekElement() == terminatingElem ) {
          break;
        }
      }

    } catch (Exception ie) {
      LOG.error("Error processing section for insert", ie );
    }
  }

  /**
   * Replace the last section whose name matches sectionToReplace with the replacement.
   * @param sectionToReplace
   * @param replacement
   */
  private void swapSection(ElementSection sectionToReplace, ElementSection replacement) {
    ListBody lb = document.getSectionList();
    Element mostRecent = lb.getMostRecent();
    for (int i = lb.size() - 1; i >= 0; i--) {
      Element currentEl = (Element) lb.get(i);
      // replace only if both names (values) match.
      if (!(currentEl instanceof ElementSection))
        continue;
      // Sections are matched by name value from the end of the list, so only the last section with
      // that name is replaced.
      if (!sectionToReplace.getName().getValue().equals(((ElementSection) currentEl).getName().getValue()))
        continue;

      lb.detach( i );
      lb.insert( i, replacement );
      lb.setMostRecent( mostRecent );
      if (currentSection == currentEl) {
        currentSection = replacement;
      }
      break;
    }
  }

  /**
   * Checks if the If tag is preceded by a ForEach tag, skipping character runs in between.
   * @param tag
   * @return True if a ForEach tag precedes the If tag.
   */
  private boolean isPrecededByForEach(IfTag tag) {
    Element prev = tag.getPrev();
    // Character runs between the tags are skipped, so formatting runs do not hide a directly
    // preceding tag.
    while ( prev != null ) {
      if ( prev instanceof ElementChar ) {
        prev = prev.getPrev();
      } else {
        if ( prev instanceof ForEachTag ) {
          return true;
        }
        else {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * This will check if the EndForEach tag is preceded by an EndIf tag, skipping character runs in between.
   * @param tag
   * @return True if the EndForEach tag follows an EndIf tag.
   */
  private boolean isPrecededByEndIf( EndForEachTag tag ) {
    Element prev = tag.getPrev();
    while ( prev != null ) {
      if ( prev instanceof ElementChar ) {
        prev = prev.getPrev();
      } else {
        return  ( prev instanceof EndIfTag ) ;
      }
    }
    return false;
  }

  private DataSourceProvider getDataSource(String name) throws DataSourceException {
    DataSourceProvider provider = dataSourceProviders.get( name );
    if ( provider != null) {
      return provider;
    }
    // An empty name selects the first provider in the map; this needs at least one provider to be
    // present.
    if ( name.length() == 0) {
      provider = dataSourceProviders.values().iterator().next();
      return provider;
    }
    DataSourceException exception = new DataSourceException( String.format( "Data source name '%s' does not exist.", name ), 0 );
    exception.setProperties(getCurrentTag());
    throw exception;
  }
  
  
  public ReportProperties cleanupTags() {
    return properties;
  }

  @Override
  public DocBody getBody()
  {
    return body;
  }

  @Override
  public Document getDocument()
  {
    return document;
  }

  @Override
  public DocHeader getHeader()
  {
    return header;
  }

  @Override
  public ProcessReport getReport()
  {
    return getProcessReport();
  }

  @Override
  public Locale getLocale()
  {
    return locale;
  }

  @Override
  public void onBegin()
  {
    expansionCount += 1;
  }

  @Override
  public void onEnd()
  {
    expansionCount -= 1;
  }

  @Override
  public DocumentPosition getPosition()
  {
    return currentPosition;
  }

  @Override
  public BaseTag getCurrentTag()
  {
    return currentTag;
  }

  @Override
  public String[] getFieldNames( final boolean useMainList )
  {
    // Without the main list the most recent list in importInfos2 is used, so that list must not be
    // empty.
    List listImports = useMainList ? importInfos : importInfos2.get( importInfos2.size() - 1 );
    String[] importStack = new String[listImports.size()];
    for ( int ind = 0; ind < listImports.size(); ++ind )
    {
      importStack[ind] = ( (ImportInfo) listImports.get( ind ) ).getFilename();
    }

    return importStack;
  }

  @Override
  public int getLevel()
  {
    return levelMarker;
  }

  @Override
  public ElementStateStack getFieldStack()
  {
    return runStack;
  }

  @Override
  public void setValue( final RemoveMode value )
  {
    removeMode = value;
  }

  /**
   * Copies the formatting of the current table cell into a pending empty cell of the output table when the
   * destination row matches.
   * @param currentRow
   * @param currentColumn
   * @param destCurrentRow
   * @param tableData
   */
  private void applySkippedCell( final int currentRow, final int currentColumn, final int destCurrentRow,
                                       final TableExpansion.TableCellData tableData )
  {
    pendingTag = null;

    // The pending cell is only filled when the destination row is the recorded one; in every case
    // the pending state is reset to -1 afterwards.
    if ( pendingDepth >= 0 && depth >= 0 && destCurrentRow == depth )
    {
      ElementCell skippedStartCell = body.getCurrentTable().getRow( depth ).getCell( pendingDepth );
      // Formatting is copied only into a cell that is still empty, so a cell with content keeps
      // its own look.
      if ( skippedStartCell.isEmpty( true ) )
      {
        ElementCell currentCell = tableData.cells[currentRow][currentColumn].cell;
        skippedStartCell.getProperties().copyFrom( currentCell.getProperties() );
        skippedStartCell.copyAttributesFrom( currentCell );
      }
    }

    pendingDepth = -1;
    depth = -1;
  }
}
