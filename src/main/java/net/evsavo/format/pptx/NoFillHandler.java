package net.evsavo.format.pptx;

/**
 * noFill tag. Overrides previous settings.
 */
class NoFillHandler extends ElementHandler {

}
