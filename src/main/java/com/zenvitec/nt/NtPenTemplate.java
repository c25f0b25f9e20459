/*
 * Reads a pen template model into fields once, when the object is constructed, and then serves its
 * id, type, version, creation date, available flags and allowed ink types. getDefaultStyle turns
 * the template into a fresh NtPenStyle that takes its type and pen id from the template and its
 * other values from the template's default dictionary.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class NtPenTemplate {
    public final class ModelProp {
        /**
         * These are the keys read from the template model in initialize.
         */
        public static final String ID = "id";
        public static final String TYPE = "type";
        public static final String VERSION = "version";
        public static final String CREDATE = "createdDate";
        public static final String AVAILABLE = "available";
        public static final String DEFAULT = "default";
        public static final String AVAILABLEINKTYPES = "availableInkTypes";
    }

    private String m_id;
    private String m_type;
    private int m_version;
    private Date m_createdDate;
    private Map<String, Object> m_availables;
    private Map<String, Object> m_defaults;
    private List<String> m_availableInkTypes;

    public NtPenTemplate(IModel model) {
        initialize(model);
    }

    protected void initialize(IModel model) {
        m_id = model.getPropertyAsString(ModelProp.ID);
        m_type = model.getPropertyAsString(ModelProp.TYPE);
        // A missing version reads as 1, and a missing creation time is passed to TimeUtils as 0.
        m_version = model.getPropertyAsInt(ModelProp.VERSION, 1);
        m_createdDate = TimeUtils.unixtime2datetime(model.getPropertyAsDouble(ModelProp.CREDATE, 0));
        m_availables = model.getPropertyAsDictionary(ModelProp.AVAILABLE);
        m_defaults = model.getPropertyAsDictionary(ModelProp.DEFAULT);
        m_availableInkTypes = model.getPropertyAsList(ModelProp.AVAILABLEINKTYPES);
    }

    public String getId() {
        return m_id;
    }
    public String getType() {
        return m_type;
    }
    public int getVersion() {
        return m_version;
    }
    public Date getCreatedDate() {
        return m_createdDate;
    }

    public boolean getAvailableProperty(String propname) {
        boolean availableProp = false;
        // A missing key or a value that is not a Boolean both give false.
        Object item = m_availables.get(propname);
        if (item != null && item instanceof Boolean) {
            availableProp = (Boolean) item;
        }
        return availableProp;
    }

    public NtPenStyle getDefaultStyle() {
        // Builds a new style on each call. The type and pen id are set first, and then the default
        // dictionary is applied.
        NtPenStyle style = new NtPenStyle();
        style.setType(getType());
        style.setPenId(getId());
        style.setPropertiesFrom(m_defaults);
        return style;
    }

    public List<String> getAvailableInkTypes() {
        return m_availableInkTypes;
    }

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();

        strb.append(ModelProp.ID);
        strb.append('=');
        strb.append(getId());
        strb.append(',');

        strb.append(ModelProp.TYPE);
        strb.append('=');
        strb.append(getType());
        strb.append(',');

        strb.append(ModelProp.AVAILABLE);
        strb.append('=');
        if (m_availables != null) {
            int i = 0;
            strb.append('[');
            for (String item: m_availables.keySet()) {
                if (i++ > 0) {
                    strb.append(',');
                }
                strb.append(item);
                strb.append('=');
                strb.append((Boolean) m_availables.get(item));
            }
            strb.append(']');
        } else {
            strb.append("(null)");
        }

        return strb.toString();
    }
}
