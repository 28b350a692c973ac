/*
 * Declares an empty marker interface with no members to implement.
 */
package net.evsavo.report.data;

interface TagMarker {
}
