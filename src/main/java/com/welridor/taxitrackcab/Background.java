/*
 * Declares an empty annotation type; with no retention given, it stays in class files only.
 */
package com.welridor.taxitrackcab;

public @interface Background {
}
