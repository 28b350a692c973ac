package net.evsavo.format.pptx;

import java.util.ListIterator;

import net.evsavo.document.ListBody;

public abstract class PlaceholderPart extends PptxPart {
    private ListBody body = new ListBody();

    protected PlaceholderPart() {
    }

    public ListBody getBody() {
        return body;
    }

    public LevelShapeBase findPlaceholder(String type, String idx) {
        // At least one field must be given; an empty string in the other matches only items whose
        // value is empty.
        if (type == null && idx == null) {
            return null;
        }

        if (type == null) {
            type = "";
        }
        else if (idx == null) {
            idx = "";
        }

        LevelShapeBase partialMatch = null;

        // an item matching both fields is returned at once, otherwise the last partial match is kept
        ListIterator li = getState().getChildren().listIterator();
        while (li.hasNext()) {
            Object nextChild = li.next();
            if (nextChild instanceof SpTreeWrapper) {
                // skip sub-trees
                continue;
            }
            // Only plain shapes can be placeholders; any other non-LevelShapeBase child causes a
            // ClassCastException.
            if (nextChild instanceof GraphicFrame) {
                // skip graphic frames
                continue;
            }
            LevelShapeBase phItem = (LevelShapeBase) nextChild;
            // A later partial match replaces an earlier one.
            if (idx.equals(phItem.getIdx()) || type.equals(phItem.getType())) {
                if (idx.equals(phItem.getIdx()) && type.equals(phItem.getType()))
                    return phItem;
                else
                    partialMatch = phItem;
            }
        }

        // if we get here we didn't find an exact match
        return partialMatch;
    }
}
