/*
 * Declares a class with no fields or methods.
 */
package com.garneno.gpsfind.imple;

public class DeviceCmdImple {
}
