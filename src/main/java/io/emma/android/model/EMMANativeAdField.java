/*
 * Describes one field of a native ad: its name, value, flags, and raw type and subtype strings.
 * The strings are kept as received and turned into enums only when read, through a linear scan
 * over each enum's values. Container fields hold nested fields as a list of name-to-field maps, so
 * the structure can nest to any depth.
 */
package io.emma.android.model;

import java.util.List;
import java.util.Map;

public class EMMANativeAdField {
    private String fieldName;
    private String fieldType;
    private String fieldSubtype;
    private String fieldValue;
    /**
     * Each list entry is one group of nested fields keyed by name; null unless set.
     */
    private List<Map<String,EMMANativeAdField>> fieldContainer;
    private boolean mandatory;
    private boolean custom;

    public enum EMMANativeFieldType {
        Container("container"), Image("image"), Link("link"), None(""), Text("text");

        /**
         * Raw text matched against the stored type string.
         */
        String type;

        EMMANativeFieldType(String type) {
            this.type = type;
        }

        public static EMMANativeFieldType getFieldTypeForValue(String type) {
            for (EMMANativeFieldType fieldType: EMMANativeFieldType.values()){
                // Exact, case-sensitive match: "image" gives Image, but "Image" gives None.
                if (fieldType.type.equals(type)){
                    return fieldType;
                }
            }
            // Null or unknown strings fall back to None; equals returns false for null, so a null
            // input does not throw here.
            return EMMANativeFieldType.None;
        }
    }

    public enum EMMANativeFieldSubtype {
        Custom("custom"), Cta("cta"), None("");
        String subtype;

        EMMANativeFieldSubtype(String subtype){
            this.subtype = subtype;
        }

        public static EMMANativeFieldSubtype getFieldSubTypeForValue(String subType){
            for (EMMANativeFieldSubtype subtype: EMMANativeFieldSubtype.values()){
                if (subtype.subtype.equals(subType)){
                    return subtype;
                }
            }
            // Same fallback: an unmatched subtype, null included, becomes None.
            return EMMANativeFieldSubtype.None;
        }
    }

    public EMMANativeFieldSubtype getFieldSubType() {
        return EMMANativeFieldSubtype.getFieldSubTypeForValue(fieldSubtype);
    }

    public void setFieldSubtype(String fieldSubtype) {
        this.fieldSubtype = fieldSubtype;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public EMMANativeFieldType getFieldType() {
        return EMMANativeFieldType.getFieldTypeForValue(fieldType);
    }

    public void setFieldType(String type) {
        this.fieldType = type;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public List<Map<String,EMMANativeAdField>> getFieldContainer() {
        return fieldContainer;
    }

    public void setFieldContainer(List<Map<String,EMMANativeAdField>> fieldContainer) {
        this.fieldContainer = fieldContainer;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
