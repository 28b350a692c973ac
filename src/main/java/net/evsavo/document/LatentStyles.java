/*
 * Holds the document-wide latent style defaults plus a list of per-style LsdException overrides,
 * where each scalar property may be null to mean unset. The copy constructor gives an independent
 * copy, while addException and getExceptions both work on the one live list.
 */
package net.evsavo.document;

import java.util.LinkedList;
import java.util.List;

/**
 * Latent (or inherit) style information. All properties are allowed to be null.
 */
public class LatentStyles {
    private Boolean semiHidden;
    private Boolean unhideWhenUsed;
    private String qFormat;
    private String lockedState;
    private String uiPriority;

    /**
     * Never null, because both constructors create it, which lets the copy constructor iterate
     * src.exceptions without a check.
     */
    private List<LsdException> exceptions;

    public LatentStyles() {
        exceptions = new LinkedList();
    }

    public LatentStyles(LatentStyles src) {
        semiHidden = src.semiHidden;
        unhideWhenUsed = src.unhideWhenUsed;
        qFormat = src.qFormat;

        lockedState = src.lockedState;
        uiPriority = src.uiPriority;

        // Each entry is rebuilt through the LsdException copy constructor, so changing an
        // exception on the copy leaves the source untouched.
        exceptions = new LinkedList();
        for (LsdException srcLsdException : src.exceptions) {
            exceptions.add(new LsdException(srcLsdException));
        }
    }

    public String getLockedState() {
        return lockedState;
    }

    public void setLockedState(String value) {
        lockedState = value;
    }

    public String getUiPriority() {
        return uiPriority;
    }

    public void setUiPriority(String value) {
        uiPriority = value;
    }

    public Boolean getSemiHidden() {
        return semiHidden;
    }

    public void setSemiHidden(Boolean value) {
        semiHidden = value;
    }

    public Boolean getUnhideWhenUsed() {
        return unhideWhenUsed;
    }

    public void setUnhideWhenUsed(Boolean value) {
        unhideWhenUsed = value;
    }

    public String getQFormat() {
        return qFormat;
    }

    public void setQFormat(String value) {
        qFormat = value;
    }

    /**
     * Returns the live list, so changes made through it show up in this object.
     */
    public List<LsdException> getExceptions() {
        return exceptions;
    }

    public void addException(LsdException exception) {
        exceptions.add(exception);
    }
}
