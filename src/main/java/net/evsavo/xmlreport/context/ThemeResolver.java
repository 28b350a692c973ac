/*
 * Renames theme color references in an imported document's chars, paras and cells so they do not
 * clash with the master document's theme. The mapping is built lazily on the first call to
 * getRemappedColors or getRemappedName. A color is remapped only when its key is in both themes
 * with different color values. It then gets a name not present in the master theme. remappedColors
 * maps that new name to the import color, and remappedNames maps the old name to the new one. The
 * resolve methods replace a color only when its theme color name has a remapped name; otherwise
 * they leave the element untouched.
 */
package net.evsavo.xmlreport.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;

/**
 * Handle a remapping of color names on a conflict with a theme color.
 */
public class ThemeResolver {
    /**
     * theme in the doc that is not being merged.
     */
    private Theme masterTheme;
    /**
     * theme of the doc to be merged in
     */
    private Theme importTheme;
    /**
     * maps new color name to the import color, for colors in both themes whose values differ.
     */
    private Map<String, RgbColor> remappedColors;
    /**
     * Original theme color name to its new name, both with the "a:" prefix removed, unlike the
     * keys of remappedColors. It is filled only by buildRemapping.
     */
    private Map<String, String> remappedNames;

    public ThemeResolver(Theme importTheme, Theme masterTheme) {
        this.importTheme = importTheme;
        this.masterTheme = masterTheme;
        remappedNames = new HashMap<>();
    }

    public Map<String, RgbColor> getRemappedColors() {
        if (remappedColors == null) {
            buildRemapping();
        }
        return remappedColors;
    }

    /**
     * Only the foreground and the background's pattern and background colors are checked. Each is
     * swapped for a copy naming the remapped theme color.
     */
    public void resolveCharTheme(ElementChar element) {
        if (element.getForeColor() != null) {
            ColorProperty themeColor = resolveColor(element.getForeColor());
            if (themeColor != null) {
                element.setForeColor(themeColor);
            }
        }

        if (element.getBackground() != null) {
            ColorProperty themePattern = resolveColor(element.getBackground().getPatternColor());
            ColorProperty themeBackground = resolveColor(element.getBackground().getBackgroundColor());
            // The background is replaced only if at least one color changed; a null passed to
            // withValues marks an unchanged color.
            if (themePattern != null || themeBackground != null) {
                element.setBackground(element.getBackground().withValues(themePattern, themeBackground, null, null, null, null));
            }
        }
    }

    public void resolveParaTheme(ElementPara element) {
        ElementParaProps props = element.getParaProps();
        Background b = props.getBackground();
        if (b != null) {
            ColorProperty themePattern = resolveColor(b.getPatternColor());
            ColorProperty themeBackground = resolveColor(b.getBackgroundColor());
            if (themePattern != null || themeBackground != null) {
                // The background set directly on the props, when present, is the base for the
                // rewrite instead of the resolved one.
                if (props.getDirectBackground() == null) {
                    Background newBackground = b.withValues(themePattern, themeBackground, null, null, null, null);
                    props.setBackground(newBackground);
                } else {
                    props.setBackground(props.getDirectBackground().withValues(themePattern, themeBackground, null, null, null, null));
                }
            }
        }
    }

    /**
     * Follows the same rules as resolveParaTheme, applied to the cell's props.
     */
    public void resolveCellTheme(ElementCell element) {
        ElementCellProps props = element.getProps();
        Background b = props.getBackground();
        if (b!=null) {
            ColorProperty themePattern = resolveColor(b.getPatternColor());
            ColorProperty themeBackground = resolveColor(b.getBackgroundColor());
            if (themePattern != null || themeBackground != null) {
                if (props.getDirectBackground() == null) {
                    Background newBackground = b.withValues(themePattern, themeBackground, null, null, null, null);
                    props.setBackground(newBackground);
                } else {
                    props.setBackground(props.getDirectBackground().withValues(themePattern, themeBackground, null, null, null, null));
                }
            }
        }
    }

    /**
     * Returns a copy of the color built with the remapped theme name, or null when the color has
     * no remapped name. Callers treat null as "leave unchanged".
     */
    private ColorProperty resolveColor(ColorProperty color) {
        String theme = findRemappedName(color);
        if (theme != null && !theme.equals(color.getThemeColor())) {
            return color.copyWith(null,theme,null,null);
        }
        return null;
    }

    public String getRemappedName(String colorName) {
        if (remappedColors == null) {
            buildRemapping();
        }
        return remappedNames.get(colorName);
    }

    private void buildRemapping() {
        remappedColors = new HashMap<>();
        Map masterColorsMap = masterTheme.getColors();
        Map importColorsMap = importTheme.getColors();
        Set<Map.Entry<String, RgbColor>> s = importColorsMap.entrySet();
        for (Map.Entry<String, RgbColor> entry : s) {
            RgbColor masterColor = (RgbColor) masterColorsMap.get(entry.getKey());
            RgbColor importColor = entry.getValue();
            // A color found only in the import theme cannot clash, so it keeps its name.
            if (masterColor == null) {
                continue;
            }
            if (masterColor.getColor() != importColor.getColor()) {
                String newName = uniqueThemeName(entry.getKey());
                remappedColors.put(newName, entry.getValue());
                String originalName = entry.getKey().replace("a:", "");
                remappedNames.put(originalName, newName.replace("a:", ""));
            }
        }
    }

    /**
     * Tries the name itself, then appends "-0", "-1" and so on until the master theme lacks it.
     * For example, "a:accent1" already in the master becomes "a:accent1-0" if that is free, and
     * remappedNames then maps "accent1" to "accent1-0".
     */
    private String uniqueThemeName(String themeName) {
        String newThemeName = themeName;
        int i = 0;
        while (masterTheme.getColors().containsKey(newThemeName)) {
            newThemeName = String.format("%s-%d", themeName, i++);
        }
        return newThemeName;
    }

    /**
     * Yields null for a null color, a color with no theme color name, or a name that has no
     * mapping.
     */
    private String findRemappedName(ColorProperty color) {
        if (color == null) {
            return null;
        }

        if (color.getThemeColor() != null) {
            String remappedName = getRemappedName(color.getThemeColor());
            if (remappedName != null && !remappedName.equals(color.getThemeColor())) {
                return remappedName;
            }
        }
        return null;
    }
}
