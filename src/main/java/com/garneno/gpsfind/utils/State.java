/*
 * Declares the two constants GET and POST, with no fields or methods.
 */
package com.garneno.gpsfind.utils;

public enum State {
	GET ,
	POST;
}
