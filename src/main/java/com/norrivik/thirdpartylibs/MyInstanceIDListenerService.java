/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.norrivik.thirdpartylibs;

public class MyInstanceIDListenerService {}
