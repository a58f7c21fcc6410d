/*
 * Declares an empty class with no members or behaviour.
 */
package ru.draletra.termopress3;

public class PreferencesFragment {
}
