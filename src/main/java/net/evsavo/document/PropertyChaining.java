/*
 * Resolves the effective value of one property for a character, paragraph, table, row or cell. It
 * passes each value found along a fixed chain of sources to a ProcessProperty callback, which
 * folds the value into a running result and can end a style walk early by returning allDone.
 * resolveProperty sets the order: document defaults, then the table's style and its conditional
 * parts (banding, first and last row and column, corners), then table, row and cell props, then
 * paragraph and character styles and list numbering in an order chosen by the paragraph style,
 * then the element itself, and last any bullet list props. walkStyleChain and walkTableStyleChain
 * follow basedOn links either leaf to root, stopping as soon as the processor reports allDone, or
 * root to leaf by recursion so that the leaf is applied last. applyProcess is where a
 * PropertyElement reads each value; reflection failures from that read end resolution and return
 * the result gathered so far.
 */
package net.evsavo.document;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;

/**
 * Resolves the effective value of a property by walking the document defaults, the table, style and list hierarchies and
 * the element itself, passing each value found to a {@link ProcessProperty}.
 */
public class PropertyChaining
{
    /**
     * Property type codes are passed through to processors and select which props a header or
     * style supplies, through getHeaderParent and getStyleParent.
     */
    public static final int TYPE_CHAR = 1;

    public static final int TYPE_PARA = 2;

    public static final int TYPE_TABLE = 3;

    public static final int TYPE_ROW = 4;

    public static final int TYPE_CELL = 5;

    /**
     * Callback that folds one found value into the running result. The ProcessStatus it returns
     * carries the new running result and allDone, which lets a leaf-to-root style walk stop at the
     * first style that settles the value.
     */
    public interface ProcessProperty
    {
        /**
         * The level tells the processor which source a value came from. The numbers are labels,
         * not the call order: resolveProperty applies table, row and cell props (LEVEL_8 to
         * LEVEL_10) before the styles (LEVEL_5, LEVEL_6), and list props (LEVEL_3) either before
         * or after the styles.
         */
        public static final int LEVEL_0 = 0; // document defaults

        public static final int LEVEL_1 = 1; // table style

        public static final int LEVEL_2 = 2; // conditional part of a table style

        public static final int LEVEL_3 = 3; // list properties

        public static final int LEVEL_4 = 4;

        public static final int LEVEL_5 = 5; // paragraph style

        public static final int LEVEL_6 = 6; // character style

        public static final int LEVEL_7 = 7; // the element itself

        public static final int LEVEL_8 = 8; // table properties

        public static final int LEVEL_9 = 9; // row properties

        public static final int LEVEL_10 = 10; // cell properties

        /**
         * Alt levels name the conditional part of a table style that supplied a value and are
         * passed only with LEVEL_2. Every other call passes 0, the same number as ALT_LEVEL_0.
         */
        public static final int ALT_LEVEL_0 = 0; // wholeTable

        public static final int ALT_LEVEL_1 = 1; // band1Horz

        public static final int ALT_LEVEL_2 = 2; // band1Vert

        public static final int ALT_LEVEL_3 = 3; // band2Horz

        public static final int ALT_LEVEL_4 = 4; // band2Vert

        public static final int ALT_LEVEL_5 = 5; // firstCol

        public static final int ALT_LEVEL_6 = 6; // firstRow

        public static final int ALT_LEVEL_7 = 7; // lastCol

        public static final int ALT_LEVEL_8 = 8; // lastRow

        public static final int ALT_LEVEL_9 = 9; // neCell

        public static final int ALT_LEVEL_10 = 10; // nwCell

        public static final int ALT_LEVEL_11 = 11; // seCell

        public static final int ALT_LEVEL_12 = 12; // swCell

        /**
         * hierearchyLevel is a LEVEL_ constant and altHierearchyLevel an ALT_LEVEL_ constant.
         * propertyType is the TYPE_ code used to pick the props, so it is TYPE_TABLE when a row or
         * cell reads the table props of its table style.
         */
        public ProcessStatus process(Object combinedResult, Object currPropVal, int hierearchyLevel, int altHierearchyLevel,
                                     int propertyType);
    }

    /**
     * Processor that takes each value as found and always reports allDone. In a leaf-to-root style
     * walk the nearest style that sets the property therefore wins, and in the other steps each
     * later source replaces the earlier result.
     */
    public static class ProcessObject implements ProcessProperty
    {
        /**
         * Private, so defaultProcessor is the only instance; the class keeps no state, so one
         * instance serves all calls.
         */
        private ProcessObject()
        {
        }

        @Override
        public ProcessStatus process(Object combinedResult, Object currPropVal, int hierearchyLevel, int altHierearchyLevel,
                                     int propertyType)
        {
            // combinedResult is ignored: the value found replaces whatever came before.
            return new ProcessStatus(currPropVal, true);
        }
    }

    /**
     * Pair returned by every processor and walker: value is the new running result, and allDone
     * says the processor needs no further sources.
     */
    public static class ProcessStatus
    {
        public Object  value;

        public boolean allDone;

        public ProcessStatus(Object combinedResult, boolean allDone)
        {
            this.value = combinedResult;
            this.allDone = allDone;
        }
    }

    /**
     * Shared instance for callers that want last-value-wins resolution.
     */
    public static ProcessObject defaultProcessor = new ProcessObject();

    /**
     * Returns the resolved value, starting from combinedResult and passing it through each source
     * in turn. prop supplies the document header and the surrounding table, row, cell and
     * paragraph; type picks which kind of props to read; objProp reads one property from each
     * holder; outerIn picks leaf-to-root style walks.
     */
    public static Object resolveProperty(final IPropParent prop, final int type, final PropertyElement objProp,
                                         final Object combinedResult, final ProcessProperty process, final boolean outerIn)
    {
        // Declared outside the try so that the catch blocks can return whatever was gathered
        // before a failure.
        Object runningResult = combinedResult;
        try
        {
            DocHeader header = prop.getDocHeader();
            // Without a header there are no styles or defaults, so only the element's own value is
            // applied, and at level 0 rather than LEVEL_7.
            if (header == null)
                return applyProcess(prop, objProp, combinedResult, process, 0, 0, type).value;
            // Document defaults are applied first, so every later source can override them.
            IPropParent propHeader = getHeaderParent(type, header);
            runningResult = applyProcess(propHeader, objProp, runningResult, process, 0, 0, type).value;

            // Toggle processors are handled apart in the conditional table parts below: their
            // finished values are set aside and then combined by exclusive or.
            boolean isToggle = process instanceof ElementChar.ProcessToggle;
            ElementTable table = prop.getElementTable();
            ElementRow row = prop.getElementRow();
            ElementCell cell = prop.getElementCell();
            // Table style handling runs whenever the element sits in a table, whatever its type,
            // so a paragraph or run inside a cell also picks up formatting from the table style.
            if (table != null)
            {
                boolean tableContent = false;
                // The row style's parent chain takes precedence. If that walk reports allDone, the
                // table's own style and all conditional parts are skipped. A walk that finds
                // values but is not done leaves runningResult unchanged here.
                if ((row != null) && (row.getRowProps().getRowStyle() != null))
                {
                    ProcessStatus status;
                    if ((type == TYPE_ROW) || (type == TYPE_CELL))
                        status = walkStyleChain(header, row.getRowProps().getRowStyle().getParentName(), TYPE_TABLE, objProp,
                                                runningResult, process, ProcessProperty.LEVEL_1, outerIn); // we need the table style
                    else
                        status = walkStyleChain(header, row.getRowProps().getRowStyle().getParentName(), type, objProp,
                                runningResult, process, ProcessProperty.LEVEL_1, outerIn);
                    // Only a finished walk counts; its value becomes the running result and marks
                    // the table content as resolved.
                    if (status.allDone)
                    {
                        DebugException2.breakIfDebug();
                        runningResult = status.value;
                        tableContent = true;
                    }
                }
                // For a row or cell, the table's style chain is walked twice: first for the
                // style's table props and then for its row or cell props, so the narrower level is
                // applied last. Other types walk it once, for their own props.
                if (!tableContent)
                {
                    // here, we need the table props (& table style,if any)
                    if (((type == TYPE_ROW) || (type == TYPE_CELL)))
                        runningResult = walkStyleChain(header, table.getProps().getParentName(), TYPE_TABLE, objProp, runningResult,
                                                         process, ProcessProperty.LEVEL_1, outerIn).value;

                    runningResult = walkStyleChain(header, table.getProps().getParentName(), type, objProp, runningResult,
                                                     process, ProcessProperty.LEVEL_1, outerIn).value;

                    // see if we got banded rows/columns
                    if (table.getProps().getTableStyle() != null)
                    {
                        // tblStyleProps holds the table's look flags (first and last row and
                        // column, banded rows and columns), which switch the conditional parts on.
                        TableStyleProps tblStyleProps = table.getProps().getTableStyle();
                        String styleName = table.getProps().getParentName();
                        // The conditional parts come from the style named by the table. It must be
                        // a TableStyle that has a TableStyles set; otherwise no banding or edge
                        // formatting is applied.
                        ParaStyle parentStyle = header.getStyleByName(styleName);
                        if (parentStyle instanceof TableStyle)
                        {
                            TableStyle parentTableStyle = (TableStyle)parentStyle;
                            TableStyles styles = parentTableStyle.getTableStyles();
                            if (styles != null)
                            {
                                BaseStyleProps styleProps = tblStyleProps;

                                // firstRow and the row banding below use getPageRowIndex. lastRow,
                                // and the row index later passed to shouldApplyBorder, use
                                // getIndex.
                                boolean firstRow = (row != null) && (row.getPageRowIndex() == 0);
                                // lastRow holds only when there is no continuation table (getNextTable
                                // is null) and this is the final row by index.
                                boolean lastRow = (row != null) && (table.getNextTable() == null) && (row.getIndex() == table.getRowCount() - 1);
                                // lastCol compares against the row's own cell count. Example: in a
                                // row of 4 cells, lastCol is true at column index 3.
                                boolean firstCol = (cell != null) && (cell.getColumnIndex() == 0);
                                boolean lastCol = (row != null) && (cell != null) && (cell.getColumnIndex() == row.getCellCount() - 1);
                                // Stays null unless a toggle processor reports allDone in a
                                // conditional part. It then holds the latest such value, and each
                                // later one overwrites it.
                                Object combinedResultTrueFalse = null;

                                // the whole table style
                                if (header.isPowerPointFormat())
                                {
                                    // The wholeTable part is applied only to PowerPoint-format
                                    // documents, and its value replaces the running result whether
                                    // the processor is a toggle or not.
                                    ProcessStatus status = walkTableStyleChain(header, styleName, "wholeTable", type, objProp,
                                                                               runningResult, process, ProcessProperty.LEVEL_2,
                                                                               ProcessProperty.ALT_LEVEL_0, outerIn);
                                    runningResult = status.value;
                                }

                                // row banding
                                if (row != null)
                                {
                                    // When the first or last row has its own conditional part,
                                    // that row gets no band formatting.
                                    boolean isFirstRowStyle = (styleProps.getFirstRow() && (styles.getFirstRow() != null));
                                    boolean isLastRowStyle = (styleProps.getLastRow() && (styles.getLastRow() != null));
                                    boolean firstLastRow = ((firstRow && isFirstRowStyle) || (lastRow && isLastRowStyle));
                                    if (!firstLastRow && (styles.getRowBandSize() > 0))
                                    {
                                        // With a first-row part in use, the header row is left out
                                        // of the band count. effectiveRow cannot drop below 0,
                                        // because page row 0 with that part is already excluded as
                                        // firstLastRow. Example: band size 1, a first-row part,
                                        // page row index 3 gives effectiveRow 2; 2/1 = 2 and 2 & 1
                                        // is 0, so odd is true and band1Horz is used if banded
                                        // rows are on.
                                        int effectiveRow = (isFirstRowStyle ? row.getPageRowIndex() - 1 : row.getPageRowIndex());
                                        // odd is true for band numbers 0, 2, 4 and so on, counting
                                        // bands of getRowBandSize rows from effectiveRow 0.
                                        boolean odd = (((effectiveRow / styles.getRowBandSize()) & 1) == 0);
                                        int alt = -1;
                                        if (odd && styleProps.isBandedRows())
                                            alt = ProcessProperty.ALT_LEVEL_1;
                                        else if (!odd && styleProps.isFirstColumnStyle())
                                            alt = ProcessProperty.ALT_LEVEL_3;

                                        if (alt != -1)
                                        {
                                            ProcessStatus status = walkTableStyleChain(header, styleName,
                                                                                       (alt == ProcessProperty.ALT_LEVEL_1 ? "band1Horz"
                                                                                                                          : "band2Horz"),
                                                                                       type, objProp, runningResult, process,
                                                                                       ProcessProperty.LEVEL_2, alt, outerIn);
                                            // A finished toggle value is set aside for the
                                            // exclusive-or step at the end; any other result
                                            // replaces the running result.
                                            if (isToggle && status.allDone)
                                                combinedResultTrueFalse = status.value;
                                            else
                                                runningResult = status.value;
                                        }
                                    }
                                }

                                // column banding
                                if (cell != null)
                                {
                                    // A first or last column that has its own conditional part
                                    // gets no column band formatting.
                                    boolean isFirstColStyle = (styleProps.getFirstCol() && (styles.getFirstCol() != null));
                                    boolean isLastColStyle = (styleProps.getLastCol() && (styles.getLastCol() != null));
                                    boolean firstLastCol = ((firstCol && isFirstColStyle) || (lastCol && isLastColStyle));
                                    if (!firstLastCol && (styles.getColBandSize() > 0))
                                    {
                                        // With a first-column part in use, column 0 is left out of
                                        // the band count, so effectiveCol is never negative here.
                                        // Example: band size 2, no first-column part, column index
                                        // 3 gives 3/2 = 1 and 1 & 1 = 1, so odd is false and
                                        // band1Vert is not used.
                                        int effectiveCol = (isFirstColStyle ? cell.getColumnIndex() - 1 : cell.getColumnIndex());
                                        boolean odd = (((effectiveCol / styles.getColBandSize()) & 1) == 0);
                                        int alt = -1;
                                        if (odd && styleProps.isBandedColumns())
                                            alt = ProcessProperty.ALT_LEVEL_2;
                                        else if (!odd && styleProps.isFirstRowStyle())
                                            alt = ProcessProperty.ALT_LEVEL_4;

                                        if (alt != -1)
                                        {
                                            ProcessStatus status = walkTableStyleChain(header, styleName,
                                                                                       (alt == ProcessProperty.ALT_LEVEL_2 ? "band1Vert"
                                                                                                                          : "band2Vert"),
                                                                                       type, objProp, runningResult, process,
                                                                                       ProcessProperty.LEVEL_2, alt, outerIn);
                                            if (!isToggle || (!status.allDone))
                                                runningResult = status.value;
                                            else
                                                combinedResultTrueFalse = status.value;
                                        }
                                    }
                                }

                                // first/last column.
                                if (cell != null)
                                {
                                    // firstCol is tested before lastCol, so a one-column row gets
                                    // only the firstCol part. When the style has no firstCol part,
                                    // the walk finds nothing and returns the result unchanged.
                                    if (firstCol && styleProps.getFirstCol())
                                    {
                                        ProcessStatus status = walkTableStyleChain(header, styleName, "firstCol", type, objProp,
                                                                                   runningResult, process, ProcessProperty.LEVEL_2,
                                                                                   ProcessProperty.ALT_LEVEL_5, outerIn);
                                        if (!isToggle || (!status.allDone))
                                            runningResult = status.value;
                                        else
                                            combinedResultTrueFalse = status.value;
                                    }
                                    else if (lastCol && styleProps.getLastCol() && (styles.getLastCol() != null))
                                    {
                                        ProcessStatus status = walkTableStyleChain(header, styleName, "lastCol", type, objProp,
                                                                                   runningResult, process, ProcessProperty.LEVEL_2,
                                                                                   ProcessProperty.ALT_LEVEL_7, outerIn);
                                        if (!isToggle || (!status.allDone))
                                            runningResult = status.value;
                                        else
                                            combinedResultTrueFalse = status.value;
                                    }
                                }

                                // first/last row.
                                if (row != null)
                                {
                                    // firstRow is tested before lastRow, so a row that is both
                                    // gets only the firstRow part.
                                    if (firstRow && styleProps.getFirstRow())
                                    {
                                        ProcessStatus status = walkTableStyleChain(header, styleName, "firstRow", type, objProp,
                                                                                   runningResult, process, ProcessProperty.LEVEL_2,
                                                                                   ProcessProperty.ALT_LEVEL_6, outerIn);
                                        if (!isToggle || (!status.allDone))
                                            runningResult = status.value;
                                        else
                                            combinedResultTrueFalse = status.value;
                                    }
                                    else if (lastRow && styleProps.getLastRow() && (styles.getLastRow() != null))
                                    {
                                        ProcessStatus status = walkTableStyleChain(header, styleName, "lastRow", type, objProp,
                                                                                   runningResult, process, ProcessProperty.LEVEL_2,
                                                                                   ProcessProperty.ALT_LEVEL_8, outerIn);
                                        if (!isToggle || (!status.allDone))
                                            runningResult = status.value;
                                        else
                                            combinedResultTrueFalse = status.value;
                                    }
                                }

                                // corner cells
                                if ((row != null) && (cell != null))
                                {
                                    // At most one corner part applies, tested in the order nwCell,
                                    // neCell, swCell, seCell. The starting value of cornerAlt is
                                    // never passed on, because the walk runs only once a corner
                                    // name is set.
                                    String cornerCellStyle = null;
                                    int cornerAlt = ProcessProperty.ALT_LEVEL_1;
                                    if (firstRow && firstCol && styleProps.isLastRowStyle())
                                    {
                                        cornerCellStyle = "nwCell";
                                        cornerAlt = ProcessProperty.ALT_LEVEL_10;
                                    }
                                    else if (firstRow && lastCol && styleProps.isLastColumnStyle())
                                    {
                                        cornerCellStyle = "neCell";
                                        cornerAlt = ProcessProperty.ALT_LEVEL_9;
                                    }
                                    else if (lastRow && firstCol && styleProps.isTotalRowStyle())
                                    {
                                        cornerCellStyle = "swCell";
                                        cornerAlt = ProcessProperty.ALT_LEVEL_12;
                                    }
                                    else if (lastRow && lastCol && styleProps.isHeaderRowStyle())
                                    {
                                        cornerCellStyle = "seCell";
                                        cornerAlt = ProcessProperty.ALT_LEVEL_11;
                                    }
                                    if (cornerCellStyle != null)
                                    {
                                        ProcessStatus status = walkTableStyleChain(header, styleName, cornerCellStyle, type, objProp,
                                                                                   runningResult, process, ProcessProperty.LEVEL_2,
                                                                                   cornerAlt, outerIn);
                                        if (!isToggle || (!status.allDone))
                                            runningResult = status.value;
                                        else
                                            combinedResultTrueFalse = status.value;
                                    }
                                }

                                // a toggle found in the conditional styles is combined by exclusive or
                                if (combinedResultTrueFalse != null)
                                {
                                    // If nothing has set runningResult yet, the toggle value is
                                    // taken as is. Otherwise both values must be Boolean, and the
                                    // result flips when the conditional parts said true. Example:
                                    // a style gives true and a firstRow part gives true, so true ^
                                    // true yields false.
                                    if (runningResult == null)
                                    {
                                        DebugException2.breakIfDebug();
                                        runningResult = combinedResultTrueFalse;
                                    }
                                    else
                                        runningResult = (Boolean)(runningResult) ^ (Boolean)combinedResultTrueFalse;
                                }
                            }
                        }
                    }
                }
            }

            // Conditional props are gathered only for a cell resolved with a border processor
            // whose table names a table style with conditional parts. Otherwise they stay null and
            // shouldApplyBorder lets the table and row props through.
            ConditionalStyleProps rowConditionalProps = null;
            ConditionalStyleProps cellConditionalProps = null;
            TableStyle originalTableStyle = null;
            if ((process instanceof BorderProperty.ProcessBorder) && (type == TYPE_CELL))
            {
                if (cell != null)
                {
                    String styleName = table.getProps().getStyleName();
                    if (styleName != null)
                    {
                        originalTableStyle = (TableStyle)header.getStyleByName(styleName);
                        if ((originalTableStyle != null) && (originalTableStyle.getTableStyles() != null))
                        {
                            // definitely have table style
                            rowConditionalProps = (row != null ? row.getRowProps().getConditionalStyleProps() : null);
                            cellConditionalProps = (cell != null ? cell.getProps().getConditionalStyle() : null);
                        }
                    }
                }
            }

            // -1 marks a missing row or cell.
            int rowNum = (row != null ? row.getIndex() : -1);
            int cellNum = (cell != null ? cell.getColumnIndex() : -1);
            // Table, row and cell props are applied only when resolving those types, narrowest
            // last, so with the default processor cell props override row props and row props
            // override table props.
            if ((type != TYPE_CHAR) && (type != TYPE_PARA))
            {
                // The table's own props are skipped for a cell when the row's conditional look
                // selects a table style part that has borders, so that part's borders stand.
                if ((table != null) && shouldApplyBorder(process, originalTableStyle, rowConditionalProps, table, cell, rowNum, cellNum,
                        ProcessProperty.LEVEL_9))
                    runningResult = applyProcess(table.getProps(), objProp, runningResult, process, ProcessProperty.LEVEL_8,
                                                   ProcessProperty.LEVEL_0, type).value;
                // Likewise, the row props give way when the cell's conditional look selects a part
                // with borders; at this level the first and last column parts are also checked.
                if ((row != null) && shouldApplyBorder(process, originalTableStyle, cellConditionalProps, table, cell, rowNum, cellNum,
                        ProcessProperty.LEVEL_10))
                    runningResult = applyProcess(row.getRowProps(), objProp, runningResult, process, ProcessProperty.LEVEL_9,
                                                   ProcessProperty.LEVEL_0, type).value;
                if (cell != null)
                    runningResult = applyProcess(cell.getProps(), objProp, runningResult, process, ProcessProperty.LEVEL_10,
                                                   ProcessProperty.LEVEL_0, type).value;
            }

            // does the paragraph's style refer to a list or numbering?
            boolean skipStyleList = false;
            // Only paragraphs check this. For characters, skipStyleList stays false, so styles
            // always come before numbering.
            if (type == TYPE_PARA)
            {
                ElementPara para = prop.getElementPara();
                if (para != null)
                {
                    // The paragraph's named style is looked up directly, not through its basedOn
                    // chain, so a list flag set only on a parent style does not count.
                    ParaStyle styleOver = header.getStyleByName(para.getParaProps().getParentName());
                    if (styleOver != null)
                    {
                        skipStyleList = (styleOver.getParaProps().isListStyle() || (styleOver.getParaProps().getNumbering() != null));
                    }
                }
            }

            // listProps marks a bullet run or paragraph whose list props are applied at the very
            // end rather than in resolveNumbering; when it is set, resolveNumbering does nothing.
            boolean listProps = false;
            if ((type == TYPE_CHAR) || (type == TYPE_PARA))
                if (!objProp.isSkippable() && prop.isInlineParent())
                    if (prop instanceof ElementChar)
                        if (((ElementChar)(prop)).isBulletParent() && (prop.getParaSubList() != null))
                            listProps = true;

            // if the style refers to numbering, the list is applied before the styles, else after them.
            if (skipStyleList)
            {
                // With the default processor the later source wins, so in this branch style values
                // override list values, and in the else branch list values override style values.
                runningResult = resolveNumbering(type, prop, runningResult, objProp, process, listProps);
                runningResult = resolveStyleHierarchy(header, type, prop, runningResult, objProp, process, outerIn);
            }
            else
            {
                runningResult = resolveStyleHierarchy(header, type, prop, runningResult, objProp, process, outerIn);
                runningResult = resolveNumbering(type, prop, runningResult, objProp, process, listProps);
            }

            // this one before bullet so it lets bullet override.
            runningResult = applyProcess(prop, objProp, runningResult, process, ProcessProperty.LEVEL_7, ProcessProperty.LEVEL_0,
                                           type).value;

            // type is char or para here, since listProps is only set for those, and getParaSubList
            // was checked to be non-null when listProps was set.
            if (listProps)
            {
                ParaSubList sub = prop.getParaSubList();
                IPropParent subParent;
                if (type == TYPE_CHAR)
                    subParent = sub.getElementChar();
                else
                    // type == TYPE_PARA
                    subParent = sub.getParaProps();

                runningResult = applyProcess(subParent, objProp, runningResult, process, ProcessProperty.LEVEL_3,
                                               ProcessProperty.LEVEL_0, type).value;
            }
            return runningResult;
        } catch (NoSuchFieldException e)
        {
            // A reflection failure in a PropertyElement read ends the resolution. The value built
            // up so far is returned, which is combinedResult itself if the first read failed.
            DebugException2.breakIfDebug();
            return runningResult;
        } catch (IllegalAccessException e)
        {
            DebugException2.breakIfDebug();
            return runningResult;
        }
    }

    /**
     * Determine if the table or row properties should still be applied for a cell border, or whether a conditional part of
     * the table style that defines borders takes precedence.
     * 
     * @param process
     *        The process to perform.
     * @param mainStyle
     *        The table style.
     * @param styleProps
     *        The conditional style properties (may be null).
     * @param table
     *        The table the field is in.
     * @param cell
     *        The field's parent cell (may be null).
     * @param rowIndex
     *        The row index.
     * @param cellIndex
     *        The column index.
     * @param listLevel
     *        The level (LEVEL_9 for the table, LEVEL_10 for the row).
     * @return false if a conditional style with borders applies, else true.
     */
    private static boolean shouldApplyBorder(ProcessProperty process, TableStyle mainStyle, BaseStyleProps styleProps, ElementTable table,
                                             ElementCell cell, int rowIndex, int cellIndex, int listLevel)
    {
        // No conditional look, or a processor other than a border processor, means the table or
        // row props always apply.
        if (styleProps == null)
            return true;

        if (!(process instanceof BorderProperty.ProcessBorder))
            return true;

        // A cell whose own borders are all visible keeps the table and row props applying.
        BorderProperty currCell = (cell != null) ? cell.getProps().getBorderProperty() : null;
        if ((currCell != null) && (currCell.areAllVisible()))
            return true;

        // ret keeps the last matching part, in the order first or last row, banded rows, banded
        // columns, then first or last column, and only that final pick is tested for borders.
        // Example: row 0 with first-row and banded-row flags and both parts defined ends with the
        // banded-rows part; if that part has no borders the props still apply, even when the
        // first-row part has them.
        TableStyle ret = null;
        // rowIndex here comes from getIndex, and the last row is judged against the table's full
        // row count.
        if ((rowIndex == 0) && styleProps.getFirstRow())
        {
            TableStyle override = mainStyle.getTableStyles().getStyle(TableStyles.FIRST_ROW);
            if (override != null)
                ret = override;
        }
        else if ((rowIndex == table.getRowCount() - 1) && styleProps.getLastRow())
        {
            TableStyle override = mainStyle.getTableStyles().getStyle(TableStyles.LAST_ROW);
            if (override != null)
                ret = override;
        }

        if (styleProps.isBandedRows())
        {
            TableStyle override = mainStyle.getTableStyles().getStyle(TableStyles.BANDED_ROWS);
            if (override != null)
                ret = override;
        }

        if (styleProps.isFirstRowStyle())
        {
            TableStyle override = mainStyle.getTableStyles().getStyle(TableStyles.BANDED_COLS);
            if (override != null)
                ret = override;
        }

        // Column parts are considered only in the row-level check (LEVEL_10). They are picked only
        // if they carry borders, while the row and band parts above are picked whenever they
        // exist.
        if (listLevel == ProcessProperty.LEVEL_10)
        {
            if ((cellIndex == 0) && styleProps.getFirstCol())
            {
                TableStyle override = mainStyle.getTableStyles().getStyle(TableStyles.FIRST_COL);
                if ((override != null) && (override.getTableProps().getBorderProperty() != null))
                    ret = override;
            }
            else if ((cellIndex == table.getCellCount() - 1) && styleProps.getLastCol())
            {
                TableStyle override = mainStyle.getTableStyles().getStyle(TableStyles.LAST_COL);
                if ((override != null) && (override.getTableProps().getBorderProperty() != null))
                    ret = override;
            }
        }

        // if we returned style, test if it is used.
        if ((ret != null) && (ret.getTableProps().getBorderProperty() != null))
            return false;

        return true;
    }

    /**
     * Resolve the paragraph and character styles for char/para.
     */
    private static Object resolveStyleHierarchy(DocHeader header, int type, IPropParent prop, Object combinedResult, PropertyElement objProp,
                                                ProcessProperty process, boolean outerIn) throws NoSuchFieldException, IllegalAccessException
    {
        Object runningResult = combinedResult;
        // Only char and para have paragraph and character styles; other types return
        // combinedResult unchanged.
        if ((type == TYPE_CHAR) || (type == TYPE_PARA))
        {
            // apply the style of the paragraph first.
            ElementPara para = prop.getElementPara();
            if (para != null)
            {
                // a paragraph naming no style takes the default paragraph style (w:default='1'), as in Word
                String styleName = para.getParaProps().getParentName();
                if ((styleName == null) && header.getDefaultStyle(ParaStyle.TYPE_PARAGRAPH).isDefaultStyle())
                    styleName = header.getDefaultStyle(ParaStyle.TYPE_PARAGRAPH).getStyleId();
                // The paragraph's style is applied before the element's own char or para style, so
                // a run's character style comes on top of its paragraph's style.
                runningResult = walkStyleChain(header, styleName, type, objProp, runningResult, process, ProcessProperty.LEVEL_5,
                                                 outerIn).value;
            }

            // do char/para style.
            runningResult = walkStyleChain(header, prop.getParentName(), type, objProp, runningResult, process,
                                             (type == TYPE_CHAR ? ProcessProperty.LEVEL_6 : ProcessProperty.LEVEL_5), outerIn).value;
        }
        return runningResult;
    }

    /**
     * Applies the list level props from the element's ParaSubList at LEVEL_3 for char and para. It
     * does nothing if the property is skippable, the element is not inline, there is no sub list,
     * or listProps has deferred these props to the end of resolveProperty.
     */
    private static Object resolveNumbering(int type, IPropParent prop, Object combinedResult, PropertyElement objProp, ProcessProperty process,
                                           boolean listProps) throws NoSuchFieldException, IllegalAccessException
    {
        Object runningResult = combinedResult;
        if ((type == TYPE_CHAR) || (type == TYPE_PARA))
            if (!objProp.isSkippable() && prop.isInlineParent())
                if (!listProps)
                {
                    ParaSubList sub = prop.getParaSubList();
                    if (sub != null)
                    {
                        IPropParent subParent;
                        if (type == TYPE_CHAR)
                            subParent = sub.getElementChar();
                        else
                            // type == TYPE_PARA
                            subParent = sub.getParaProps();

                        runningResult = applyProcess(subParent, objProp, runningResult, process, ProcessProperty.LEVEL_3,
                                                       ProcessProperty.LEVEL_0, type).value; // list character
                    }
                }
        return runningResult;
    }

    /**
     * Process the para/char style hierarchy for a style. If outerIn, this walks from the style to its root (basedOn=null) and stops as
     * soon as the process is done; otherwise it applies from the root to the style itself.
     * 
     * @param header
     *        The document header holding the styles.
     * @param styleName
     *        The style to walk the chain of.
     * @param type
     *        The type of property. Passed to process.
     * @param objProp
     *        The property to read.
     * @param combinedResult
     *        The passed in set of properties.
     * @param process
     *        The process to call on each item.
     * @param levelNum
     *        The level to pass to process.
     * @param outerIn
     *        true to walk from the style to its root.
     * @return The combined result.
     * @throws NoSuchFieldException
     *         Thrown by the property access.
     * @throws IllegalAccessException
     *         Thrown by the property access.
     */
    private static ProcessStatus walkStyleChain(DocHeader header, String styleName, int type, PropertyElement objProp, Object combinedResult,
                                                ProcessProperty process, int levelNum, boolean outerIn) throws NoSuchFieldException, IllegalAccessException
    {
        Object runningResult = combinedResult;
        // Leaf to root: each style's value goes to the processor as the style is met, so with the
        // default processor the nearest style that sets the property ends the walk.
        if (outerIn)
        {
            ParaStyle style;
            while (styleName != null)
            {
                style = header.getStyleByName(styleName);
                // A name with no style behind it ends the chain as if the root had been reached.
                if (style == null)
                    break; // not found is "default"

                // The next name is read before applying, so the loop can continue. Built-in
                // default names come back as null and end the chain.
                styleName = getBasedOnStyleName(style);

                ProcessStatus retStatus = applyProcess(getStyleParent(type, style), objProp, runningResult, process, levelNum,
                                                       ProcessProperty.ALT_LEVEL_0, type);
                runningResult = retStatus.value;
                if (retStatus.allDone)
                    return retStatus;
            }
            // Reaching the root without allDone returns the gathered result with allDone false, so
            // callers go on to the next source.
            return new ProcessStatus(runningResult, false);
        }
        else
        {
            // Root to leaf: a built-in default name applies nothing and stops the recursion.
            if (isDefaultStyleName(styleName))
                return new ProcessStatus(runningResult, false);

            ParaStyle style = header.getStyleByName(styleName);
            if (style == null)
                return new ProcessStatus(runningResult, false);

            // Recursing on the parent first means each ancestor is applied before its child.
            // Example: style A based on B, which is based on TableNormal; walking A recurses to B,
            // whose parent name maps to null, so B is applied and then A.
            styleName = getBasedOnStyleName(style);
            if (styleName != null)
            {
                ProcessStatus retStatus = walkStyleChain(header, styleName, type, objProp, runningResult, process, levelNum, false);
                // An ancestor that finishes the property returns at once, and this style is not
                // applied.
                if (retStatus.allDone)
                {
                    DebugException2.breakIfDebug();
                    return retStatus;
                }
                runningResult = retStatus.value;
            }

            return applyProcess(getStyleParent(type, style), objProp, runningResult, process, levelNum, ProcessProperty.ALT_LEVEL_0, type);
        }
    }

    /**
     * Maps the built-in default style names to null, so that every walk treats them as the end of
     * the chain.
     */
    private static String getBasedOnStyleName(ParaStyle style)
    {
        String basedOn = style.getBasedOn();
        if (isDefaultStyleName(basedOn))
            basedOn = null;
        return basedOn;
    }

    /**
     * Exact, case-sensitive match against three names; a null name is not a default name.
     */
    private static boolean isDefaultStyleName(String styleName)
    {
        return ("NoList".equals(styleName) || "DefaultParagraphFont".equals(styleName) || "TableNormal".equals(styleName));
    }

    /**
     * Walk the table style and its parents applying the conditional part <i>styleName</i> of each. If a style is not a table style, the
     * results so far are returned.
     * 
     * @param header
     *        The document header holding the styles.
     * @param tableStyleName
     *        The table style to walk the chain of.
     * @param styleName
     *        The name of the conditional part of the table style.
     * @param type
     *        The type of property. Passed to process.
     * @param objProp
     *        The property to read.
     * @param combinedResult
     *        The passed in set of properties.
     * @param process
     *        The process to call on each item.
     * @param levelNum
     *        The level to pass to process.
     * @param tableStyleType
     *        The conditional style type to pass to process.
     * @param outerIn
     *        true to walk from the style to its root.
     * @return The combined result.
     * @throws NoSuchFieldException
     *         Thrown by the property access.
     * @throws IllegalAccessException
     *         Thrown by the property access.
     */
    private static ProcessStatus walkTableStyleChain(DocHeader header, String tableStyleName, String styleName, int type, PropertyElement objProp,
                                                     Object combinedResult, ProcessProperty process, int levelNum, int tableStyleType,
                                                     boolean outerIn) throws NoSuchFieldException, IllegalAccessException
    {
        Object runningResult = combinedResult;
        String currStyleName = tableStyleName;
        if (outerIn)
        {
            ParaStyle style;
            TableStyle tableStyle;
            while (currStyleName != null)
            {
                style = header.getStyleByName(currStyleName);
                // A missing style or a non-table style stops the walk with allDone false, keeping
                // the result gathered so far.
                if (!(style instanceof TableStyle))
                    return new ProcessStatus(runningResult, false);

                tableStyle = (TableStyle)(style);
                // A table style without conditional parts, or without the named part, adds
                // nothing, and the walk moves on to its parent.
                if (tableStyle.getTableStyles() != null)
                {
                    TableStyle styleRC = tableStyle.getTableStyles().getStyle(styleName);
                    if (styleRC != null)
                    {
                        // The conditional part is itself a TableStyle, so getStyleParent picks the
                        // props for the given type from it.
                        ProcessStatus retStatus = applyProcess(getStyleParent(type, styleRC), objProp, runningResult, process, levelNum,
                                                               tableStyleType, type);
                        runningResult = retStatus.value;
                        if (retStatus.allDone)
                            return retStatus;
                    }
                }
                currStyleName = getBasedOnStyleName(style);
            }
            return new ProcessStatus(runningResult, false);
        }
        else
        {
            // from root (last parent) to leaf (this)
            if (isDefaultStyleName(currStyleName))
                return new ProcessStatus(runningResult, false);

            ParaStyle style;
            TableStyle tableStyle;
            style = header.getStyleByName(currStyleName);
            if (!(style instanceof TableStyle))
                return new ProcessStatus(runningResult, false);
            tableStyle = (TableStyle)(style);
            // The parent chain is handled first, so the leaf table style's part is applied last.
            // If a parent reports allDone, the call returns before the leaf part is read.
            currStyleName = getBasedOnStyleName(style);
            if (currStyleName != null)
            {
                ProcessStatus retStatus = walkTableStyleChain(header, currStyleName, styleName, type, objProp, runningResult, process, levelNum,
                                                              tableStyleType, false);
                if (retStatus.allDone)
                {
                    DebugException2.breakIfDebug();
                    return retStatus;
                }
                runningResult = retStatus.value;
            }

            // With no conditional parts on this style, or no part with this name, the parents'
            // result is returned as it is.
            if (tableStyle.getTableStyles() == null)
                return new ProcessStatus(runningResult, false);

            TableStyle styleRC = tableStyle.getTableStyles().getStyle(styleName);
            if (styleRC == null)
                return new ProcessStatus(runningResult, false);

            return applyProcess(getStyleParent(type, styleRC), objProp, runningResult, process, levelNum, tableStyleType, type);
        }
    }

    /**
     * Document defaults exist only for char and para. For other types the null makes applyProcess
     * pass the result through.
     */
    private static IPropParent getHeaderParent(int type, DocHeader header)
    {
        switch (type)
        {
        case TYPE_CHAR:
            return header.getDefaultChar();
        case TYPE_PARA:
            return header.getParaProps();
        default:
            return null;
        }
    }

    /**
     * Picks the props of a style that match the type. Table, row and cell need a TableStyle, and
     * any other type code throws IllegalArgumentException.
     */
    private static IPropParent getStyleParent(int type, ParaStyle style)
    {
        switch (type)
        {
        case TYPE_CHAR:
            return style.getCharProps();
        case TYPE_PARA:
            return style.getParaProps();
        case TYPE_TABLE:
            return ((TableStyle)(style)).getTableProps();
        case TYPE_ROW:
            return ((TableStyle)(style)).getRowProps();
        case TYPE_CELL:
            return ((TableStyle)(style)).getCellProps();
        default:
            throw new IllegalArgumentException("unknown type " + type);
        }
    }

    /**
     * Every value read goes through here. A null holder or a null value leaves combinedResult
     * untouched with allDone false, so the processor is only called with a non-null currPropVal.
     */
    private static ProcessStatus applyProcess(IPropParent props, PropertyElement objProp, Object combinedResult, ProcessProperty process,
                                              int levelNum, int altLevelNum, int type) throws NoSuchFieldException, IllegalAccessException
    {
        if (props == null)
            return new ProcessStatus(combinedResult, false);

        Object currProp = objProp.getValue(props);
        if (currProp != null)
            return process.process(combinedResult, currProp, levelNum, altLevelNum, type);
        return new ProcessStatus(combinedResult, false);
    }
}
