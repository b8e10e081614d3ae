/*
 * Declares an empty public class with no fields or methods.
 */
package cn.renberia.common;

public class RetDTO {
}
