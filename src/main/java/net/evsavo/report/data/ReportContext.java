/*
 * Extends the report accessors with the mutable state of a report run. This state covers data
 * source providers, merge tracking, pending table tags, the stack of for-each table processors,
 * saved iterators, tag states, and the recording, loop, suspension and evaluation flags. The tag
 * handlers read the report and locale from it. MergeTracker reports merged source cells to it and
 * finds for-each groups through its group stack. TableExpander passes duplicated elements back
 * through processElement.
 */
package net.evsavo.report.data;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ForeachGroup;
import net.evsavo.report.data.foreach.ForEachTableProcessor;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.Pair;
import net.evsavo.util.whitespace.WhitespaceMode;

/**
 * Handles the context of the current report and holds the state used while processing it.
 */
public interface ReportContext extends ReportAccess {

    Map<String, DataSourceProvider> getDataSourceProviders();

    /**
     * Processes one source element into the destination. TableExpander hands it a freshly
     * duplicated element together with the source iterator it is walking, and gets back an
     * iterator.
     */
    DocIterator processElement(Element sourceElem, DocIterator startIterator) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * MergeTracker passes the source cell here when that cell is already mapped in the current
     * merge level.
     */
    void setMergeCell(ElementCell srcCell);

    ElementCell getMergeCell();

    void setForEachTag(ForEachTag forEachTag);

    ForEachTag getForEachTag();

    void setInForEach(boolean inForEach);

    boolean isTableExpanding();

    boolean isSkipping();

    void resetState();

    TagState getTagState();

    TagState getPrevTagState();

    TagState getNextTagState();

    boolean applyState(TagState state);

    void setSuspended(boolean suspended);

    TagState getGroupState(ForeachGroup topGroup);

    TagState getForEachState(ForEachTag forEachTag);

    TagState getEndForEachState(EndForEachTag endForEachTag);

    /**
     * TableExpander passes null as the cell when only the row and cell indexes are known.
     */
    boolean isInMergedRange(int myRowIndex, int myCellIndex, ElementCell myCell);

    void addElement(Element copy);

    ElementSection getSection();

    void setSection(ElementSection section);

    ElementMark getMark();

    void setMark(ElementMark mark);

    WhitespaceMode getLookup();

    TableMergeHelper getPendingTags();

    MergeTracker getMergeTracker();

    Stack<ForEachTableProcessor> getGroupStack();

    /**
     * pushGroup, peekGroup and popGroup work on the group stack; MergeTracker finds for-each
     * groups by start tag through the processor returned by peekGroup.
     */
    void pushGroup(ForEachTableProcessor forEachGroup);

    ForEachTableProcessor peekGroup();

    ForEachTableProcessor popGroup();

    void restoreIterator(DocIterator si, int depth);

    DocIterator getIterator(int iteratorDepth);

    void setCurrentGroup(ForeachGroup currentGroup);

    ForeachGroup getCurrentGroup();

    void setRecording(boolean recording);

    boolean isRecording();

    void setLoopMode(boolean enabled, int loopTarget);

    Pair<Boolean, Integer> getLoopState();

    void setEvaluating(boolean evaluating);

    boolean isEvaluating();
}
