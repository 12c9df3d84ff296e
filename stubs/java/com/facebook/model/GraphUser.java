/* Stand-in for the Facebook Android SDK 3 GraphUser: the "me" Graph object, read through getInnerJSONObject. */
package com.facebook.model;

/**
 * Has none of the SDK's getters, such as getId or getName.
 */
public interface GraphUser extends GraphObject {
}
