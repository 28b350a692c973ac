package net.evsavo.chart.chartml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;

/**
 * The position part of a series' data label settings (c:dLbls), read with JAXB.
 */
@XmlRootElement(name = "dLbls")
public class DataLabelsProps extends BaseXmlProperty {

    /** c:dLblPos values (ST_DLblPos). */
    public enum DataLabelPosition {
        BESTFIT("bestFit"), B("b"), CTR("ctr"), INBASE("inBase"), INEND("inEnd"), L("l"), OUTEND("outEnd"),
        R("r"), T("t");

        private final String value;

        DataLabelPosition(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /** The position of a c:dLblPos value, or null when the value is empty or unknown. */
        public static DataLabelPosition fromValue(String value) {
            // A null argument matches no position, because equals is called on each constant's own
            // string.
            for (DataLabelPosition pos : values())
                if (pos.value.equals(value))
                    return pos;
            return null;
        }
    }

    @XmlElement(name = "dLblPos")
    private XmlValueProperty dLblPos;

    /**
     * The label position; labels without a c:dLblPos are placed as "bestFit" (the office
     * applications' default for pie charts, the only charts that read these settings).
     */
    public DataLabelPosition getPosition() {
        // An element with no val falls back the same way as a missing element.
        if (dLblPos == null || dLblPos.getValue() == null)
            return DataLabelPosition.BESTFIT;
        DataLabelPosition pos = DataLabelPosition.fromValue(dLblPos.getValue());
        // An unknown value also falls back to bestFit, so this getter never returns null.
        return pos == null ? DataLabelPosition.BESTFIT : pos;
    }
}
