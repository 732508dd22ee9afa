/*
 * The stores the plug-in serves; declaration order fixes the ordinal Unity passes.
 */
package com.PelteTo;

/**
 * The stores this plug-in serves. Unity passes the ordinal to IABWrapper.AppstoreInit.
 */
public enum AppstoreType {
	GOOGLE_PLAY,
	PLAYPHONE
}
