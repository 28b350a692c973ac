/*
 * Holds one latent-style exception: a style name plus optional overrides, any of which may be null
 * to mean unset. LatentStyles keeps a list of these and copies each one through the copy
 * constructor.
 */
package net.evsavo.document;

/**
 * An exception entry in the latent style information.
 */
public class LsdException {
    private String name;
    private Boolean locked;
    private Boolean semiHidden;
    private String uiPriority;
    /**
     * Kept as a String here, while the matching property in LatentStyles is a Boolean.
     */
    private String unhideWhenUsed;
    private String qFormat;

    public LsdException() {
    }

    /**
     * Copies all six fields by reference; they are immutable String and Boolean values, so the
     * copy shares no mutable state with src.
     */
    public LsdException(LsdException src) {
        name = src.name;
        locked = src.locked;
        semiHidden = src.semiHidden;
        uiPriority = src.uiPriority;
        unhideWhenUsed = src.unhideWhenUsed;
        qFormat = src.qFormat;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean value) {
        locked = value;
    }

    public Boolean getSemiHidden() {
        return semiHidden;
    }

    public void setSemiHidden(Boolean value) {
        semiHidden = value;
    }

    public String getUiPriority() {
        return uiPriority;
    }

    public void setUiPriority(String value) {
        uiPriority = value;
    }

    public String getUnhideWhenUsed() {
        return unhideWhenUsed;
    }

    public void setUnhideWhenUsed(String value) {
        unhideWhenUsed = value;
    }

    public String getQFormat() {
        return qFormat;
    }

    public void setQFormat(String value) {
        qFormat = value;
    }

}
