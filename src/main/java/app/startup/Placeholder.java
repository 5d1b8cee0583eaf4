/*
 * Declares an empty class with no fields or methods.
 */
package app.startup;

public class Placeholder {}
