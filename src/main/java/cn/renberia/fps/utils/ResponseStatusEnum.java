/*
 * Two outcome values for a response status: SUCCESS and FAIL.
 */
package cn.renberia.fps.utils;

public enum ResponseStatusEnum {
	SUCCESS, FAIL
}
