package net.evsavo.report.data;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachManager;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.report.data.logic.LogicGroup;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ImportPair;
import net.evsavo.util.imports.ImportState;

/**
 * Environment information for current location in the report.
 */
public interface ReportContext extends ReportEnvironment {
    /**
     * Map of available data source providers for this report run.
     * 
     * @return Available data source providers.
     */
    Map<String, DataSourceProvider> getDataSourceProviders();

    /**
     * Produces a collection of document elements based on the root location and paging details.
     * 
     * @param root Location within the document.
     * @param pagingDetails Details for limiting the count and origin of the collection.
     * @return Collection of elements.
     * @throws DataSourceException if an error occurs with the data source provider.
     * @throws IOException if a document reference cannot be opened.
     * @throws OutputLimitationException if an invalid character is about to be written to a document.
     * @throws TagException if a tag is not applied correctly.
     * @throws TemplateParseException if a template cannot be parsed
     * @throws InvalidImportException if a merge error occurs
     * @throws TableForEachExpansionHandlerException if an error occurs during foreach table expansion
     */
    DocIterator iterate(Element root, DocIterator pagingDetails)
            throws DataSourceException, IOException, OutputLimitationException, TagException,
            TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException;

    /**
     * Records the current cell for later use.
     * 
     * @param cell Current cell value.
     */
    void setCell(ElementCell cell);

    /**
     * The current cell value.
     * 
     * @return The current cell being processed.
     */
    ElementCell getCell();

    /**
     * A pointer to a foreach start tag for repeated evaluation.
     * 
     * @param forEachTag Tag to set.
     */
    void setForEachTag(ForEachTag forEachTag);

    /**
     * Pointer to current foreach tag.
     * 
     * @return Current tag pointer.
     */
    ForEachTag getForEachTag();

    /**
     * Indicates whether the engine is inside of a table.
     * 
     * @param isInTable Value to set: true if the engine is in a table.
     */
    void setInTable(boolean isInTable);

    /**
     * Manages whether the body.forEach implementation should handle the current element or leave it for the tag processor.
     * 
     * @param elem Element to determine.
     * @return Whether the body or logic implementation will handle this cell.
     */
    boolean shouldProcess(Element elem);

    /**
     * Whether an argument was passed to terminate processing.
     * 
     * @return If the end of the data is detected.
     */
    boolean isAtEnd();

    /**
     * Advances the context to the next element.
     */
    void advance();

    /**
     * The current ExpansionState object.
     * 
     * @return Current state object.
     */
    ExpansionState getCurrentItem();

    /**
     * The next state to be processed.
     * 
     * @return Next state object.
     */
    ExpansionState getNextItem();

    /**
     * The most recently advanced state.
     * 
     * @return Last state object.
     */
    ExpansionState getPeekItem();

    /**
     * Whether the context state is no longer needed and has been handled.
     * 
     * @param current Expansion state to evaluate.
     * @return If the state is done being used.
     */
    boolean isHandled(ExpansionState current);

    /**
     * Records if processing on a document section should continue or be skipped.
     * 
     * @param skip Whether the section should be skipped.
     */
    void setSkipping(boolean skip);

    /**
     * Indicates whether the block needs to be skipped.
     * 
     * @param block Nested tag logic object.
     * @param active The next active state of the block.
     */
    void setBlockState(LogicBlock block, boolean active);

    /**
     * Determines if the block should be active.
     * 
     * @param block Nested tag logic object.
     * @return Whether the block should be active/skip branch scope.
     */
    boolean isBlockActive(LogicBlock block);

    /**
     * Indicates whether the state is current.
     * 
     * @param current Expansion state to check.
     * @return Whether the state must still be processed.
     */
    boolean isPending(ExpansionState current);

    /**
     * Gets the next state associated with the tag and group.
     * 
     * @param grp Identifies a distinct tag in a branch.
     * @return Next state in a branched tag.
     */
    ExpansionState getItemForTag(LogicGroup grp);

    /**
     * Gets the state object corresponding to a single context block.
     * 
     * @param tag ForEach tag identitfying a group.
     * @return Group's state object.
     */
    ExpansionState getForEachItem(ForEachTag tag);

    /**
     * Gets the state object corresponding to a single context block.
     * 
     * @param tag ForEach tag identitfying a group.
     * @return Group's state object.
     */
    ExpansionState getEndForEachItem(EndForEachTag tag);

    /**
     * Returns the current group, after which a mark (and any first-level-templates) need to be written.
     * 
     * @param row Row index.
     * @param col Column index.
     * @param cell Cell to calculate the group for.
     */
    ForEachGroup getGroupAt(int row, int col, ElementCell cell);

    /**
     * Adds the element to the expected locations for the output section.
     * 
     * @param elem Element to add to incoming sections.
     */
    void enterElement(Element elem);

    /**
     * Clears dependencies.
     * 
     * @param elem Element to clear.
     */
    void exitElement(Element elem);

    /**
     * Indicates whether the body.forEach block should be active.
     * 
     * @param activeState Active or inactive.
     */
    void setFlagC(boolean activeState);

    /**
     * Whether the context is currently handling or skipping foreach iteration.
     * 
     * @return Active/Inactive foreach state.
     */
    boolean isActive();

    /**
     * The (-1) adjusted level description of the foreach tag scope.
     * 
     * @param value Level to set.
     */
    void setLevel(int value);

    /**
     * Returns a list of ids that the given foreach context re-applies.
     * 
     * @return Re-used pointers from the context.
     */
    Set<Integer> getActiveIds();

    /**
     * Resets the context as though it were never run.
     */
    void reset();

    /**
     * Retrieves the document section cursor.
     * 
     * @return the current section copier.
     */
    ElementSection getSection();

    /**
     * Updates the section handler with a new source section.
     * 
     * @param section New section to process.
     */
    void setSection(ElementSection section);

    /**
     * Gets the current mark insertion location, previously inserted by the group manager.
     * 
     * @return Mark to be splitted at.
     */
    ElementMark getMark();

    /**
     * Sets the current mark insertion location, for use by the group manager when a group is being added.
     * 
     * @param mark New mark.
     */
    void setMark(ElementMark mark);

    /**
     * A list of every preset import.
     * 
     * @return Current import state.
     */
    ImportState getLocator();

    /**
     * Returns the global stack for evaluating table context state at each level.
     * 
     * @return The table state helper.
     */
    TableMergeHelper getStateStack();

    /**
     * Returns the controller for storing and managing vertical merging state.
     * 
     * @param table Document table to track.
     * @return MergeTracker for the given table.
     */
    MergeTracker getMergeTrackerA(ElementTable table);

    /**
     * Returns the controller for storing and managing cell merging state.
     * 
     * @param table Document table to track.
     * @return MergeTracker for the given table.
     */
    MergeTracker getMergeTrackerB(ElementTable table);

    /**
     * Returns the controller for storing and managing table merging state.
     * 
     * @param table Document table to track.
     * @return MergeTracker for the given table.
     */
    MergeTracker getMergeTrackerC(ElementTable table);

    /**
     * Returns the current group cursor stack to initialize the group cursors.
     * 
     * @return Group stack.
     */
    Stack<ForEachManager> getGroupStack();

    /**
     * Adds the group context to the group stack.
     * 
     * @param value parameter to add.
     */
    void pushGroupState(ForEachManager value);

    /**
     * Returns the next group context.
     * 
     * @return Group context object.
     */
    ForEachManager getGroupState();

    /**
     * Retrieves the current group but does not advance pointer.
     * 
     * @return Group context object.
     */
    ForEachManager peekGroupState();

    /**
     * Returns the block state stack.
     * 
     * @return Table group merge state.
     */
    Stack<LogicTagProcessor> getBlockStack();

    /**
     * Adds a new block state to the stack.
     * 
     * @param state Block state to add.
     */
    void pushBlockState(LogicTagProcessor state);

    /**
     * Gets the last block encountered at this level.
     * 
     * @return Block state at the current level.
     */
    LogicTagProcessor getBlockState();

    /**
     * Returns the most recent block at this level without advancing pointers.
     * 
     * @return Current block state.
     */
    LogicTagProcessor peekBlockState();

    /**
     * The top-level handling iterator.
     * 
     * @param iterator Root node iterator.
     * @param id Unique identifier of the iterator.
     */
    void storeIterator(DocIterator iterator, int id);

    /**
     * The top-level handling iterator.
     * 
     * @return Root node iterator.
     * @param id Unique identifier of the iterator.
     */
    DocIterator getIterator(int id);

    /**
     * Full description of the current group scope.
     * 
     * @param value Group to set.
     */
    void setGroup(ForEachGroup value);

    /**
     * Gets the current group.
     * 
     * @return Full description of the current group scope.
     */
    ForEachGroup getGroup();

    /**
     * A state variable designed to handle second passes.
     * 
     * @param value New state to activate flag d.
     */
    void setFlagD(boolean value);

    /**
     * Indicates whether a second pass is being done on the document section.
     * 
     * @return If sectionD should be ignored.
     */
    boolean isFlagSet();

    /**
     * Assigns the given state to the context and also overrided ids with lower level indices.
     * 
     * @param value Level to set.
     * @param level Level to include up to.
     */
    void setFlagWithLevel(boolean value, int level);

    /**
     * @return Whether to process the r:ForEach decision tree.
     */
    ImportPair<Boolean, Integer> getPairState();

    /**
     * Overrides the standard flag to help ignore body pairs that wouldn't otherwise be processed.
     * 
     * @param value Updated e flag.
     */
    void setFlagE(boolean value);

    /**
     * A second dynamic flag switch.
     * 
     * @return whether foreach should operate in inline mode.
     */
    boolean isFlagE();

    /**
     * Calculates referencekeys for the table object and removes unused reference keys from the stateStack.
     * This gives the ability to track merges across tables with different foreach states for
     * appropriate merge parent state.
     * 
     * @param table Table to determine references for.
     */
    void clearTable(ElementTable table);
}
