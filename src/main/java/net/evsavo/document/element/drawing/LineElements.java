/*
 * Groups the line cap and dash style enums; Dash puts NONE before the named dash styles.
 */
package net.evsavo.document.element.drawing;

public class LineElements {

    public static enum Cap {
        flat, rnd, sq
    }

    public static enum Dash {
        NONE,
        dash, dashDot, dot, lgDash, lgDashDot, lgDashDotDot, solid, sysDash, sysDashDot, sysDashDotDot, sysDot;
    }
}
