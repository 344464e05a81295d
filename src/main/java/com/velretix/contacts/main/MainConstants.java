/*
 * Declares an empty final class with no members.
 */
package com.velretix.contacts.main;

public final class MainConstants {
}
