/*
 * Declares an empty public class with no fields or methods.
 */
package com.draretix.weblive;

public class DataBindingTriggerClass {
}
