/*
 * Collects content-type entries in the order they are added, keeping duplicates and nulls as
 * given, and hands them back in that same order when iterated.
 */
package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentTypeList implements Iterable<ContentTypeEntry> {
	private final List<ContentTypeEntry> contentTypes = new ArrayList<>();

	public void addContentType(ContentTypeEntry contentType) {
		contentTypes.add(contentType);
	}

	@Override
	public Iterator<ContentTypeEntry> iterator() {
		return contentTypes.iterator();
	}
}
