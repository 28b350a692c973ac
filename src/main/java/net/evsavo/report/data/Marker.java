/*
 * Empty interface with no members, usable only as a type marker.
 */
package net.evsavo.report.data;

interface Marker {
}
