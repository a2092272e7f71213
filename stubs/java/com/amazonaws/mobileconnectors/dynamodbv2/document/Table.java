// Stand-in for the AWS Mobile SDK's DynamoDB Document API class
// com.amazonaws.mobileconnectors.dynamodbv2.document.Table (not the real library, which Maven Central does
// not serve). loadTable asks the real DynamoDB client to describe the table (an unknown table raises the
// client's ResourceNotFoundException); putItem writes a Document through the real client's putItem.
package com.amazonaws.mobileconnectors.dynamodbv2.document;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;

public class Table {
    private final AmazonDynamoDB client;
    private final String tableName;

    private Table(AmazonDynamoDB client, String tableName) {
        this.client = client;
        this.tableName = tableName;
    }

    public static Table loadTable(AmazonDynamoDB client, String tableName) {
        String name = client.describeTable(new DescribeTableRequest().withTableName(tableName)).getTable().getTableName();
        return new Table(client, name);
    }

    public void putItem(Document document) {
        client.putItem(new PutItemRequest().withTableName(tableName).withItem(document.toAttributeMap()));
    }
}
