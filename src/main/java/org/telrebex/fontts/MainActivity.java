/*
 * Exposes the settings screen under a second class name by inheriting all its behavior.
 */
package org.telrebex.fontts;

public class MainActivity extends TTSSettingsActivity {}
