package net.evsavo.report.data;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.logic.LogicGroup;
import net.evsavo.tags.BaseTag;

/**
 * Holds the information about an expansion as it is expanded.
 */

public class ExpansionState {

	/**
	 * Sentinel for a position that has no index.
	 */
	public static final int NO_INDEX = -1;

	ForEachGroup group;

	LogicGroup cursor;

	BaseTag tag;

	ExpansionMode mode;

	Map<Integer, Integer> indexMap = new HashMap<>();

	Object value;

	boolean expanding, finished, active, skipping;

	int depth = 0;

	ExpansionState() {
		mode = ExpansionMode.DEFAULT;
	}

	/**
	 * The index map is shared, not copied, so index changes through either state are seen by both.
	 */
	ExpansionState(ExpansionState src) {
		this.tag = src.tag;
		this.value = src.value;
		this.active = src.active;
		this.depth = src.depth;
		this.expanding = src.expanding;
		this.finished = src.finished;
		this.skipping = src.skipping;
		this.group = src.group;
		this.cursor = src.cursor;
		this.mode = src.mode;
		this.indexMap = src.indexMap;
	}

	/**
	 * Finish the expansion by closing the group.
	 */
	public void finish() {
		// Requires a group; a state without one throws here.
		group.markFinished();
	}

	/**
	 * Get the span from the start to the end of this group.
	 * @return The span.
	 */
	public int getSpan() {
		return group.getIterationCount();
	}
}
