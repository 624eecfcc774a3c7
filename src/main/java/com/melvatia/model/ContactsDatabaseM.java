package com.melvatia.model;

/**
 * Element type of the call services' contact lists. The services only create and clear those
 * lists, so it has no members.
 */
public class ContactsDatabaseM {
}
