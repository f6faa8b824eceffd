/*
 * Two group kinds, which Group maps to 0 and 1.
 */
package com.drametia.pocall.common.model;

public enum GROUP_TYPE {
	PUBLIC, PRIVATE
}
