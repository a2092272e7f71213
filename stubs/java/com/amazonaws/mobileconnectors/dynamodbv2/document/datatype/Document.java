// Stand-in for the AWS Mobile SDK's DynamoDB Document model class
// com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document (not the real library, which Maven
// Central does not serve): an item being built with put(name, value) for the value types the app puts
// (text, numbers, booleans), kept as DynamoDB AttributeValues for Table.putItem. A null text or number
// is kept as the DynamoDB NULL value.
package com.amazonaws.mobileconnectors.dynamodbv2.document.datatype;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.LinkedHashMap;
import java.util.Map;

public class Document {
    private final Map<String, AttributeValue> attributes = new LinkedHashMap<>();

    public void put(String name, String value) {
        attributes.put(name, value == null ? new AttributeValue().withNULL(true) : new AttributeValue().withS(value));
    }

    public void put(String name, Number value) {
        attributes.put(name, value == null ? new AttributeValue().withNULL(true) : new AttributeValue().withN(value.toString()));
    }

    public void put(String name, boolean value) {
        attributes.put(name, new AttributeValue().withBOOL(value));
    }

    /** The item as DynamoDB attribute values (a copy). */
    public Map<String, AttributeValue> toAttributeMap() {
        return new LinkedHashMap<>(attributes);
    }
}
