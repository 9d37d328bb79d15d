/*
 * The states of a song are parcelled and broadcast by name, so constant names are part of the
 * saved format.
 */
package com.briravia.muslimsongs2019;

/**
 * Where a song stands in the cache. Its name() travels in the STATUS extra.
 */
public enum ItemStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR
}
