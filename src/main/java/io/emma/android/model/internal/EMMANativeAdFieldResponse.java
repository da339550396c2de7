/*
 * Gson target for a native ad field, converted into EMMANativeAdField. parseFields keys each
 * converted field by its name. toNativeAdField copies the scalar values and, for a Container with
 * content, calls itself on every child of every row to build a list of name-keyed maps. The type
 * and subtype stay raw strings here and become enums only through getType and getSubType.
 */
package io.emma.android.model.internal;

import com.google.gson.annotations.SerializedName;

import io.emma.android.model.EMMANativeAdField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMMANativeAdFieldResponse {

    private String name;
    private String value;
    private String type;
    /**
     * The JSON key is "subtype", and it is stored as the raw string.
     */
    @SerializedName("subtype")
    private String subType;

    private boolean mandatory;
    private boolean custom;

    /**
     * Rows of child fields; they are read only when the field type resolves to Container.
     */
    private List<List<EMMANativeAdFieldResponse>> content;

    /**
     * fieldsList must not be null. A later entry with the same name replaces an earlier one in the
     * HashMap.
     */
    public static Map<String, EMMANativeAdField> parseFields(List<EMMANativeAdFieldResponse> fieldsList) {
        Map<String, EMMANativeAdField> fields = new HashMap<>();
        for (EMMANativeAdFieldResponse fieldResponse : fieldsList) {
            fields.put(fieldResponse.getName(), fieldResponse.toNativeAdField());
        }
        return fields;
    }

    public EMMANativeAdField.EMMANativeFieldSubtype getSubType() {
        return EMMANativeAdField.EMMANativeFieldSubtype.getFieldSubTypeForValue(subType);
    }

    public String getName() {
        return name;
    }

    public EMMANativeAdField.EMMANativeFieldType getType() {
        return EMMANativeAdField.EMMANativeFieldType.getFieldTypeForValue(type);
    }

    public String getValue() {
        return value;
    }

    public EMMANativeAdField toNativeAdField() {
        EMMANativeAdField nativeField = new EMMANativeAdField();

        nativeField.setFieldName(name);
        nativeField.setFieldValue(value);
        // The raw type and subtype strings are passed on, not the enums returned by getType and
        // getSubType.
        nativeField.setFieldType(type);
        nativeField.setFieldSubtype(subType);
        nativeField.setCustom(custom);
        nativeField.setMandatory(mandatory);



        // Example: content [[a, b], [c]] becomes two maps, {a, b} and {c}. Each child is converted
        // by this same method, so nested containers go to any depth.
        if (getType() == EMMANativeAdField.EMMANativeFieldType.Container && content != null) {
            List<Map<String, EMMANativeAdField>> fieldContainer = new ArrayList<>();

            for (List<EMMANativeAdFieldResponse> responseList : content) {
                Map<String, EMMANativeAdField> fieldMap = new HashMap<>();

                for (EMMANativeAdFieldResponse fieldResponse : responseList) {
                    fieldMap.put(fieldResponse.getName(), fieldResponse.toNativeAdField());
                }

                fieldContainer.add(fieldMap);
            }

            nativeField.setFieldContainer(fieldContainer);
        }

        return nativeField;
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
