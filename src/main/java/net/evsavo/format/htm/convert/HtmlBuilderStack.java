/*
 * Keeps HtmlDocBodyBuilder instances in last-in-first-out order: push adds one, peek returns the
 * most recent, and pop removes and returns it.
 */
package net.evsavo.format.htm.convert;

import java.util.Stack;

class HtmlBuilderStack {
	private final Stack<HtmlDocBodyBuilder> builders = new Stack<HtmlDocBodyBuilder>();

	public void push(HtmlDocBodyBuilder outputDocBody) {
		builders.push(outputDocBody);
	}

	public HtmlDocBodyBuilder pop() {
		return builders.pop();
	}

	public HtmlDocBodyBuilder peek() {
		return builders.peek();
	}
}
