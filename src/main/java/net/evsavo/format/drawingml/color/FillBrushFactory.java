/*
 * Turns a DrawingML fill into a brush of type C by dispatching on the concrete fill class to
 * abstract builders. Each subclass supplies those builders for its own drawing target. Fills of
 * any other class, including null, fall through to the subclass's default brush.
 */
package net.evsavo.format.drawingml.color;

import java.awt.geom.Rectangle2D;

import net.evsavo.document.Theme;

public abstract class FillBrushFactory<C> {
    protected Theme theme;

    public FillBrushFactory(Theme theme) {
        this.theme = theme;
    }

    public C createFill(BaseFill fill) {
        // Uses the subclass's default area when the caller has no bounds of its own.
        return createFill(fill, getDefaultFillArea());
    }

    public C createFill(BaseFill fill, Rectangle2D.Double fillCalculationArea) {
        // The checks run in a fixed order: PatternFill, then GradientFill, then SolidFill.
        if (fill instanceof PatternFill) {
            PatternFill patternFill = (PatternFill) fill;
            return createPatternColor(patternFill);

        } else if (fill instanceof GradientFill) {
            GradientFill gradientFill = (GradientFill) fill;
            // The loop returns on its first pass, so it only tests that at least one stop exists.
            // An empty stop list falls through to the default brush.
            for (GradientFill.GradientStop stopOn : gradientFill.getStops()) {
                return createGradientColor(gradientFill, fillCalculationArea);
            }
        } else if (fill instanceof SolidFill) {
            SolidFill solidFill = (SolidFill) fill;
            return createSolidColor(solidFill);
        }

        return createDefaultColor();
    }

    protected abstract Rectangle2D.Double getDefaultFillArea();

    protected abstract C createDefaultColor();

    protected abstract C createSolidColor(SolidFill fill);

    protected abstract C createPatternColor(PatternFill patternFill);

    protected abstract C createGradientColor(GradientFill gradientFill, Rectangle2D.Double fillCalculationArea);
}
