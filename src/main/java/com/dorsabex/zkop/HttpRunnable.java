/*
 * Declares an empty class with no fields or methods.
 */
package com.dorsabex.zkop;

public class HttpRunnable{
}
