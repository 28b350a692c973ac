/*
 * Adds nothing to FallbackHandler and inherits all of its behaviour.
 */
package net.evsavo.format.pptx;

class FallbackElementHandler extends FallbackHandler {

}
